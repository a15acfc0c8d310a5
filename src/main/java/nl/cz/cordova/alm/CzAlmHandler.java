/*
 * Stores the plugin's files encrypted and writes their plain copies back. Every public method
 * reaches the disk through writeEncrypted or readDecrypted. Both use one layout: a 12-byte random
 * IV, then the AES/GCM ciphertext with its 128-bit tag. Both also take their key from secretKey,
 * so a file written by one method can be read by the others when the same key text is given. An
 * encrypted name is the plain name plus the suffix, and decryptFile cuts the suffix off again. The
 * plain file is deleted only after its encrypted copy is written, so a failing write leaves the
 * plain file in place.
 */
package nl.cz.cordova.alm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The file work of the plugin. The plugin's files lie directly in the root, named with one of the
 * two prefixes. An encrypted file is named as its plain copy with "z" added; its content is a
 * random IV followed by the AES/GCM ciphertext, with the SHA-256 of the key text as the key.
 * No member throws: a failure answers false or null.
 */
public class CzAlmHandler {
    private static final String LOG_TAG = "CzAlmHandler";

    /**
     * removeAllFiles touches only names that start with one of these. The match is on the start of
     * the name and is case-sensitive.
     */
    private static final String[] PREFIXES = {"fczrekp", "rptczyq"};
    /**
     * Every writer appends this, and decryptFile cuts it off by its length. Changing it changes
     * which files already on disk count as encrypted.
     */
    private static final String ENCRYPTED_SUFFIX = "z";
    /**
     * readDecrypted takes the IV back from the file's first 12 bytes, so writer and reader must
     * use the same length or decryption fails.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag to the ciphertext, so an encrypted file is 12 + plain length + 16
     * bytes; for example, 4 plain bytes give 32.
     */
    private static final int TAG_BITS = 128;

    /**
     * Encrypt a plain file and remove it.
     *
     * @return the name of the encrypted file, or null
     */
    public static String encryptFile(String root, String key, String filename) {
        try {
            File plain = new File(root, filename);
            String encryptedName = filename + ENCRYPTED_SUFFIX;
            writeEncrypted(root, key, encryptedName, Files.readAllBytes(plain.toPath()));
            // The encrypted file is already written at this point, so when delete fails the answer
            // is null yet both files remain.
            return plain.delete() ? encryptedName : null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "encryptFile: " + e.getMessage());
            return null;
        }
    }

    /**
     * Store base64 content as the encrypted file of the given plain name.
     */
    public static boolean base64ToEncrypt(String root, String key, String base64String, String filename) {
        try {
            // Bad base64 makes decode throw IllegalArgumentException, and the catch turns that
            // into false; no file is written then.
            writeEncrypted(root, key, filename + ENCRYPTED_SUFFIX, Base64.decode(base64String, Base64.DEFAULT));
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "base64ToEncrypt: " + e.getMessage());
            return false;
        }
    }

    /**
     * Turn an image file clockwise by rotation degrees, store it encrypted as JPEG and remove the
     * plain file.
     */
    public static boolean rotationToEncrypt(String root, String key, int rotation, String filename) {
        try {
            File plain = new File(root, filename);
            // decodeFile answers null for a missing or undecodable file instead of throwing, hence
            // the check that follows.
            Bitmap source = BitmapFactory.decodeFile(plain.getAbsolutePath());
            if (source == null) {
                return false;
            }
            Matrix matrix = new Matrix();
            // A positive angle turns clockwise; for example, a 4x2 image turned by 90 comes out
            // 2x4.
            matrix.postRotate(rotation);
            // The new bitmap takes the size of the turned bounds, and the filter flag smooths the
            // resampling.
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The content is always written as JPEG at quality 90, whatever format the source had.
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            writeEncrypted(root, key, filename + ENCRYPTED_SUFFIX, jpeg.toByteArray());
            return plain.delete();
        } catch (Exception e) {
            Log.e(LOG_TAG, "rotationToEncrypt: " + e.getMessage());
            return false;
        }
    }

    /**
     * Write the plain copy of one encrypted file beside it.
     */
    public static boolean decryptFile(String root, String key, String filename, String prefix) {
        // A null prefix answers false before any file is read.
        if (prefix == null) {
            return false;
        }
        try {
            byte[] plain = readDecrypted(root, key, filename);
            // Cuts the one-letter suffix off, so "a.pdfz" gives "a.pdf". This line does not check
            // that the name ends with the suffix.
            String plainName = filename.substring(0, filename.length() - ENCRYPTED_SUFFIX.length());
            // A wrong key already fails in readDecrypted, so no plain copy is written in that
            // case; otherwise Files.write creates the copy or overwrites it.
            Files.write(new File(root, plainName).toPath(), plain);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "decryptFile: " + e.getMessage());
            return false;
        }
    }

    /**
     * Write the plain copies of all encrypted files with the prefix.
     *
     * @return true when all succeeded, also when there are none
     */
    public static boolean decryptFiles(String root, String key, String prefix) {
        // listFiles answers null when root is not a readable directory, and that counts as failure
        // rather than as no files.
        File[] files = new File(root).listFiles();
        if (files == null) {
            return false;
        }
        boolean success = true;
        // Every matching file is tried even after a failure, and &= keeps false once any attempt
        // fails. For example, with three files where the second fails, the third is still
        // decrypted and the result is false.
        for (File file : files) {
            String name = file.getName();
            // Both the prefix and the suffix must match, so plain copies that carry the prefix are
            // skipped.
            if (name.startsWith(prefix) && name.endsWith(ENCRYPTED_SUFFIX)) {
                success &= decryptFile(root, key, name, prefix);
            }
        }
        return success;
    }

    /**
     * Remove the plugin's files, or only their plain copies.
     */
    public static boolean removeAllFiles(String root, boolean onlyDecrypted) {
        File[] files = new File(root).listFiles();
        if (files == null) {
            return false;
        }
        boolean success = true;
        for (File file : files) {
            String name = file.getName();
            boolean ours = name.startsWith(PREFIXES[0]) || name.startsWith(PREFIXES[1]);
            // With onlyDecrypted, files that end in the suffix are kept and the rest are deleted;
            // without it, every prefixed file goes. For example, with onlyDecrypted, of
            // "rptczyq4.pdf" and "rptczyq4.pdfz" only the first is deleted.
            if (ours && !(onlyDecrypted && name.endsWith(ENCRYPTED_SUFFIX))) {
                success &= file.delete();
            }
        }
        return success;
    }

    /**
     * Deletes only the plain copies; the encrypted files stay.
     */
    public static boolean removeDecryptedFiles(String root) {
        return removeAllFiles(root, true);
    }

    /**
     * The plain content of an encrypted file in base64, or null.
     */
    public static String toBase64(String root, String key, String filename) {
        try {
            // NO_WRAP gives the whole content as one line with no line breaks.
            return Base64.encodeToString(readDecrypted(root, key, filename), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(LOG_TAG, "toBase64: " + e.getMessage());
            return null;
        }
    }

    /**
     * Each write needs a fresh random IV, because reusing an IV with the same key under GCM breaks
     * both its secrecy and its integrity.
     */
    private static void writeEncrypted(String root, String key, String filename, byte[] plain) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        // doFinal returns the ciphertext with the tag appended, and it is stored directly after
        // the IV.
        out.write(cipher.doFinal(plain));
        Files.write(new File(root, filename).toPath(), out.toByteArray());
    }

    private static byte[] readDecrypted(String root, String key, String filename) throws IOException, GeneralSecurityException {
        byte[] content = Files.readAllBytes(new File(root, filename).toPath());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV comes from the file's start, and the rest, tag included, is decrypted. A wrong
        // key or changed bytes make doFinal throw, so no plain content is returned for them.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, Arrays.copyOf(content, IV_LENGTH)));
        return cipher.doFinal(content, IV_LENGTH, content.length - IV_LENGTH);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // The SHA-256 of the UTF-8 key text gives 32 bytes, which makes an AES-256 key. Any key
        // text yields a key, so a wrong one shows up only when decrypting.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
