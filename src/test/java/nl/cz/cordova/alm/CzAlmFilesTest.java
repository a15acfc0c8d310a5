/*
 * Checks the plug-in's file actions through a CordovaHost, with the application's files directory
 * as root. It covers setting the key, encrypting and decrypting by name, base64 storage, rotation,
 * the pause and resume cycle, cleanup and the error answers. Each test starts a new host, which
 * clears the stored key, and uses its own number in its file names so files from different tests
 * never share a name.
 */
package nl.cz.cordova.alm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CzAlmFilesTest {
    /**
     * Statuses are compared as ordinals because getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private CordovaHost host;
    private File root;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        root = host.app.getFilesDir();
    }

    private File file(String name) {
        return new File(root, name);
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(file(name).toPath());
    }

    private static String base64(byte[] content) {
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    @Test
    public void setEncryptionKeyTakesOneKey() throws Exception {
        // The first key is accepted; a second call answers ERROR "no key" instead of replacing it.
        assertEquals(OK, host.call("setEncryptionKey", "[\"geheim\"]").getStatus());

        PluginResult second = host.call("setEncryptionKey", "[\"ander\"]");
        assertEquals(ERROR, second.getStatus());
        assertEquals("no key", second.getStrMessage());
    }

    @Test
    public void encryptThenDecryptByName() throws Exception {
        byte[] original = "declaratie".getBytes(StandardCharsets.UTF_8);
        Files.write(file("fczrekp1.txt").toPath(), original);

        PluginResult encrypted = host.call("encrypt", "[\"geheim\", \"fczrekp1.txt\"]");
        assertEquals(OK, encrypted.getStatus());
        assertEquals("fczrekp1.txtz", encrypted.getStrMessage());
        assertFalse(file("fczrekp1.txt").exists());
        // Comparing the base64 forms shows that the stored bytes differ from the plain text.
        assertNotEquals(base64(original), base64(read("fczrekp1.txtz")));

        assertEquals(OK, host.call("decrypt", "[\"geheim\", \"fczrekp1.txtz\"]").getStatus());
        assertArrayEquals(original, read("fczrekp1.txt"));
    }

    @Test
    public void base64ToEncryptThenDecryptAllWithTheStoredKey() throws Exception {
        byte[] photo = {1, 2, 3, 4};
        byte[] report = {5, 6, 7};
        host.call("setEncryptionKey", "[\"geheim\"]");
        // The key argument is left blank here, so the key given to setEncryptionKey is the one
        // used.
        assertEquals(OK, host.call("base64ToEncrypt", "[\"\", \"" + base64(photo) + "\", \"fczrekp2.jpg\"]").getStatus());
        assertEquals(OK, host.call("base64ToEncrypt", "[\"\", \"" + base64(report) + "\", \"rptczyq2.pdf\"]").getStatus());
        assertFalse(file("fczrekp2.jpg").exists());

        // decrypt with only a key writes every plain copy. The test waits with awaitIdle before
        // reading because that work can continue after the OK answer.
        assertEquals(OK, host.call("decrypt", "[\"\"]").getStatus());
        host.awaitIdle();
        assertArrayEquals(photo, read("fczrekp2.jpg"));
        assertArrayEquals(report, read("rptczyq2.pdf"));
    }

    @Test
    public void rotateToEncryptTurnsTheImage() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4x2 image, which must decode as 2x4 after the 90-degree turn.
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(file("fczrekp3.jpg").toPath(), jpeg.toByteArray());

        assertEquals(OK, host.call("rotateToEncrypt", "[\"geheim\", 90, \"fczrekp3.jpg\"]").getStatus());
        assertFalse(file("fczrekp3.jpg").exists());

        assertEquals(OK, host.call("decrypt", "[\"geheim\", \"fczrekp3.jpgz\"]").getStatus());
        Bitmap rotated = BitmapFactory.decodeFile(file("fczrekp3.jpg").getAbsolutePath());
        assertEquals(2, rotated.getWidth());
        assertEquals(4, rotated.getHeight());
    }

    @Test
    public void pauseRemovesPlainCopiesAndResumeMakesThemAgain() throws Exception {
        host.call("setEncryptionKey", "[\"geheim\"]");
        host.call("base64ToEncrypt", "[\"\", \"" + base64(new byte[] {9, 8}) + "\", \"rptczyq4.pdf\"]");
        // A plain copy exists before the pause, so the pause has something to remove.
        host.call("decrypt", "[\"\", \"rptczyq4.pdfz\"]");
        assertTrue(file("rptczyq4.pdf").exists());

        host.pause();
        assertFalse(file("rptczyq4.pdf").exists());
        // Only the plain copy is gone; the encrypted file stays.
        assertTrue(file("rptczyq4.pdfz").exists());

        host.resume();
        // Resume rebuilds the copy with the key stored at the start, which the host still holds.
        assertArrayEquals(new byte[] {9, 8}, read("rptczyq4.pdf"));
    }

    @Test
    public void cleanupRemovesThePluginsFilesOnly() throws Exception {
        host.call("base64ToEncrypt", "[\"geheim\", \"AQI=\", \"fczrekp5.jpg\"]");
        host.call("decrypt", "[\"geheim\", \"fczrekp5.jpgz\"]");
        // A file without either prefix, which cleanup must leave alone.
        Files.write(file("other.txt").toPath(), new byte[] {1});

        assertEquals(OK, host.call("cleanup", "[]").getStatus());
        assertFalse(file("fczrekp5.jpgz").exists());
        assertFalse(file("fczrekp5.jpg").exists());
        assertTrue(file("other.txt").exists());
    }

    @Test
    public void failuresAnswerAnError() throws Exception {
        // Encrypting with a different key makes the decrypt-all call fail on this file, so the
        // whole call answers ERROR.
        host.call("base64ToEncrypt", "[\"ander\", \"AQI=\", \"rptczyq6.pdf\"]");
        assertEquals(ERROR, host.call("decrypt", "[\"geheim\"]").getStatus());

        host.call("base64ToEncrypt", "[\"geheim\", \"AQI=\", \"fczrekp6.jpg\"]");
        // With the wrong key the answer is ERROR with the plug-in's message, and no plain copy is
        // left behind.
        PluginResult wrongKey = host.call("decrypt", "[\"fout\", \"fczrekp6.jpgz\"]");
        assertEquals(ERROR, wrongKey.getStatus());
        assertEquals("fout opgetreden", wrongKey.getStrMessage());
        assertFalse(file("fczrekp6.jpg").exists());

        // The same content under a name without either prefix is refused even with the right key.
        Files.copy(file("fczrekp6.jpgz").toPath(), file("foto6.jpgz").toPath());
        PluginResult noPrefix = host.call("decrypt", "[\"geheim\", \"foto6.jpgz\"]");
        assertEquals("fout opgetreden", noPrefix.getStrMessage());

        // A missing file name surfaces as JSON_EXCEPTION, from reading an array index that is not
        // there.
        PluginResult noName = host.call("encrypt", "[\"geheim\"]");
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), noName.getStatus());
    }
}
