package nl.cz.cordova.alm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import nl.cz.cordova.alm.rest.InvoiceClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that encrypts, decrypts and removes files under the app's internal files
 * directory and sends invoices through CzAlmSendService. Every action except an unknown one first
 * parks the JS callback with a kept NO_RESULT, then answers from a background thread or a
 * broadcast.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "SpellCheckingInspection", "unused"})
public class CzAlm extends CordovaPlugin {
    /**
     * TAG.
     */
    private static final String LOG_TAG = "CzAlm";


    /**
     * Is applicastie in de pauzed status
     */
    static boolean pauzed = false;

    /**
     * Temp encrypt key
     */
    private static String encryptionKey = null;
    /**
     * Is active.
     */
    boolean active = false;
    /**
     * Notify ID in actif.
     */
    int notifyID = 0;
    /**
     * The Filesystem Root.
     */
    private String persistentRoot = null;

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action           The action to execute.
     * @param args             JSONArry of arguments.
     * @param callbackContext A Cordova callback context.
     * @return true if the action was valid, or false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // An unknown action returns false, which Cordova reports to JS as an invalid action.
        boolean result;
        if (action.equals("decrypt")) {
            result = decrypt(args, callbackContext);
        } else if (action.equals("base64ToEncrypt")) {
            result = base64ToEncrypt(args, callbackContext);
        } else if (action.equals("rotateToEncrypt")) {
            result = rotateToEncrypt(args, callbackContext);
        } else if (action.equals("encrypt")) {
            result = encrypt(args, callbackContext);
        } else if (action.equals("setEncryptionKey")) {
            result = setEncryptionKey(args, callbackContext);
        } else if (action.equals("cleanup")) {
            result = cleanup(args, callbackContext);
        } else if (action.equals("getFileLocation")) {
            result = getFileLocation(args, callbackContext);
        } else if (action.equals("completeInvoice")) {
            result = completeInvoice(args, callbackContext);
        } else {
            result = false;
        }
        return result;
    }

    // --------------------------------------------------------------------------
    // LOCAL METHODS
    // --------------------------------------------------------------------------

    /**
     * decrypt.
     *
     * @param args            the Arguments
     * @param callbackContext the CallbackContext
     * @return true is succesfull
     * @throws JSONException
     */
    private boolean decrypt(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // An empty key argument falls back to the key stored by setEncryptionKey. If no key is
        // stored, the call returns true without ever calling the callback, so the JS side never
        // gets an answer.
        String keytext = args.optString(0);
        if (keytext.isEmpty()) {
            if (encryptionKey == null || encryptionKey.isEmpty())
                return true;
            keytext = encryptionKey;
        }
        final String filename = args.optString(1);

        // NO_RESULT with keepCallback keeps the JS callback open, so the background job can still
        // call success or error on it later.
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // With a filename, only that file is decrypted. Its prefix may be null when the name
        // starts with neither known prefix. Without a filename, one background job decrypts the
        // files of both prefixes and answers once.
        if (filename != null && filename.length() > 0) {
            String prefix = determinePrefix(filename);
            decryptFile(keytext, filename, callbackContext, prefix);
        } else {
            decryptFiles(keytext, new String[]{"fczrekp", "rptczyq"}, callbackContext);
        }
        return true;
    }

    /**
     * convert base64 to encrypted file.
     *
     * @param args            the Arguments
     * @param callbackContext the CallbackContext
     * @return true is succesfull
     * @throws JSONException
     */
    private boolean base64ToEncrypt(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Same key fallback as decrypt.
        String keytext = args.optString(0);
        if (keytext.isEmpty()) {
            if (encryptionKey == null || encryptionKey.isEmpty())
                return true;
            keytext = encryptionKey;
        }
        final String base64String = args.optString(1, null);
        final String filename = args.optString(2, null);

        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // If either the content or the filename is missing or empty, no job starts and the
        // callback stays pending.
        if (base64String != null && !base64String.isEmpty() && filename != null && !filename.isEmpty()) {
            base64ToEncrypt(keytext, base64String, filename, callbackContext);
        }
        return true;
    }


    /**
     * Convert from rotation to encrypt
     *
     * @param args            the arguments
     * @param callbackContext the callbackcontext
     * @return true is succesfull
     * @throws JSONException
     */
    private boolean rotateToEncrypt(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Same key fallback as decrypt.
        String keytext = args.optString(0);
        if (keytext.isEmpty()) {
            if (encryptionKey == null || encryptionKey.isEmpty())
                return true;
            keytext = encryptionKey;
        }
        // optInt yields 0 when the argument is missing, and only a rotation above 0 starts the
        // job.
        final int rotation = args.optInt(1);
        final String filename = args.optString(2, null);

        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        if (rotation > 0 && filename != null && !filename.isEmpty()) {
            rotateToEncrypt(keytext, rotation, filename, callbackContext);
        }
        return true;
    }


    /**
     * Encrypt a file
     *
     * @param args            the arguments
     * @param callbackContext the callbackcontext
     * @return true is succesfull
     * @throws JSONException
     */
    private boolean encrypt(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Same key fallback as decrypt.
        String keytext = args.optString(0);
        if (keytext.isEmpty()) {
            if (encryptionKey == null || encryptionKey.isEmpty())
                return true;
            keytext = encryptionKey;
        }
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // getString throws JSONException when the filename is missing. This happens after
        // NO_RESULT has already been sent, and execute passes the exception on.
        encryptFile(keytext, args.getString(1), callbackContext);
        return true;
    }


    /**
     * Set the temp encryption key
     *
     * @param args            the arguments
     * @param callbackContext the callbackcontext
     * @return true is succesfull
     * @throws JSONException
     */
    private boolean setEncryptionKey(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String keytext = args.optString(0);

        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // The stored key can be set only once. While a key is stored, any new key is rejected with
        // "no key". An empty argument leaves the callback pending.
        if (keytext != null && !keytext.isEmpty()) {
            if (encryptionKey == null || encryptionKey.isEmpty()) {

                encryptionKey = keytext;
                callbackContext.success();
            } else {
                callbackContext.error("no key");
            }
        }
        return true;
    }

    /**
     * cleanup. Verwijder alle files
     *
     * @param args            the arguments
     * @param callbackContext the callbackcontext
     * @return true is succesfull
     * @throws JSONException
     */
    private boolean cleanup(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        removeAllFiles(callbackContext);
        return true;
    }

    /**
     * getFileLocation. return filelocation for webview
     *
     * @param args            the arguments
     * @param callbackContext the callbackcontext
     * @return true is succesfull
     * @throws JSONException
     */
    private boolean getFileLocation(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        String returnRoot = persistentRoot;
        if (returnRoot != null && !returnRoot.isEmpty()) {
            if (!returnRoot.toLowerCase().startsWith("file://"))
                returnRoot = "file://" + returnRoot;
            if (!returnRoot.endsWith("/"))
                returnRoot = returnRoot + "/";

            callbackContext.success(returnRoot);
        } else {
            callbackContext.error("no location");
        }
        return true;
    }

    /**
     * completeInvoice. Verstuur de invoice via de send service
     *
     * @param args            the arguments
     * @param callbackContext the callbackcontext
     * @return true is succesfull
     * @throws JSONException
     */
    private boolean completeInvoice(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Same key fallback as decrypt.
        String keytext = args.optString(0);
        if (keytext.isEmpty()) {
            if (encryptionKey == null || encryptionKey.isEmpty())
                return true;
            keytext = encryptionKey;
        }
        // optString yields "" when the filename prefix argument is missing.
        final String filenames = args.optString(1);
        final String versionName = args.optString(2, null);
        final String summary = args.optString(3, null);
        final String endpoint = args.optString(4, null);
        final String successMessage = args.optString(5, null);
        final String errorMessage = args.optString(6, null);
        // Invoices are sent sequentially unless the caller passes false.
        final boolean sequential = args.optBoolean(7, true);

        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // Version, summary and endpoint are required. The messages and the filename prefix are
        // optional.
        if (versionName == null || endpoint == null || summary == null) {
            callbackContext.error("missing argument");
        } else {
            completeInvoice(keytext, versionName, endpoint, filenames, summary, successMessage, errorMessage, callbackContext, sequential);
        }
        return true;
    }


    /**
     * Call on pauze.
     *
     * @param multitasking is multitasking supported.
     */
    @Override
    public void onPause(final boolean multitasking) {
        // Marks the app as inactive, so a later send result is also shown as a notification.
        active = false;
        pauzed = true;
        // Decrypted copies are removed in the background whenever the app is paused. The job runs
        // apart from resume's job, and not at all once the app has resumed.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (CzAlm.class) {
                    if (pauzed)
                        CzAlmHandler.removeDecryptedFiles(persistentRoot);
                }
            }
        });
        super.onPause(multitasking);
    }

    /**
     * Call on resume.
     *
     * @param multitasking is multitasking supported.
     */
    @Override
    public void onResume(final boolean multitasking) {
        pauzed = false;
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Only files for the stored key are decrypted again on resume. A key passed only
                // as an action argument is not kept, so those files stay encrypted.
                synchronized (CzAlm.class) {
                    if (encryptionKey != null && !encryptionKey.isEmpty()) {
                        CzAlmHandler.decryptFiles(persistentRoot, encryptionKey, "fczrekp");
                        CzAlmHandler.decryptFiles(persistentRoot, encryptionKey, "rptczyq");
                    }
                }
            }
        });

        super.onResume(multitasking);
    }

    /**
     * Rotate file to encrypted file
     *
     * @param key              the key
     * @param rotation         rotation
     * @param filename         the file name
     * @param callbackContext the Cordova Context
     */
    private void rotateToEncrypt(final String key, final int rotation, final String filename, final CallbackContext callbackContext) {
        threadhelper(new ActionOp() {
            @Override
            public void run() throws Exception {
                boolean success = CzAlmHandler.rotationToEncrypt(persistentRoot, key, rotation, filename);
                if (success)
                    callbackContext.success();
                else
                    callbackContext.error("rotateToEncrypt went wrong");
            }
        }, callbackContext);
    }

    /**
     * convert base64 file to encrypted file
     *
     * @param key              the key
     * @param base64String     the base64 content
     * @param filename         the file name
     * @param callbackContext the Cordova Context
     */
    private void base64ToEncrypt(final String key, final String base64String, final String filename, final CallbackContext callbackContext) {
        threadhelper(new ActionOp() {
            @Override
            public void run() throws Exception {
                boolean success = CzAlmHandler.base64ToEncrypt(persistentRoot, key, base64String, filename);
                if (success)
                    callbackContext.success();
                else
                    callbackContext.error("base64ToEncrypt went wrong");
            }
        }, callbackContext);
    }

    /**
     * Decrypt the file.
     *
     * @param cryptkey         the encryption key
     * @param filename         File namae
     * @param callbackContext the Cordova Context
     */
    private void decryptFile(final String cryptkey, final String filename, final CallbackContext callbackContext, final String prefix) {
        threadhelper(new ActionOp() {
            @Override
            public void run() throws Exception {
                boolean success = CzAlmHandler.decryptFile(persistentRoot, cryptkey, filename, prefix);
                if (success) {
                    callbackContext.success();
                } else {
                    callbackContext.error("fout opgetreden");
                }
            }
        }, callbackContext);
    }

    /**
     * Encrypt the file.
     *
     * @param cryptkey         the encryption key
     * @param filename         File namae
     * @param callbackContext the Cordova Context
     */
    private void encryptFile(final String cryptkey, final String filename, final CallbackContext callbackContext) {
        threadhelper(new ActionOp() {
            @Override
            public void run() throws Exception {
                String newFilename = CzAlmHandler.encryptFile(persistentRoot, cryptkey, filename);
                if (newFilename != null) {
                    callbackContext.success(newFilename);
                } else {
                    callbackContext.error("fout opgetreden");
                }
            }
        }, callbackContext);
    }

    /**
     * Decrypt the files.
     *
     * @param cryptkey           the encryption key
     * @param prefixes           prefixes that files should have
     * @param callbackContext the Cordova Context
     */
    private void decryptFiles(final String cryptkey, final String[] prefixes, final CallbackContext callbackContext) {
        threadhelper(new ActionOp() {
            @Override
            public void run() throws Exception {
                boolean success = true;
                for (String prefix : prefixes)
                    success &= CzAlmHandler.decryptFiles(persistentRoot, cryptkey, prefix);
                if (success) {
                    callbackContext.success();
                } else {
                    callbackContext.error("fout opgetreden");
                }
            }
        }, callbackContext);
    }

    /**
     * Remove all files
     *
     * @param callbackContext the Cordova Context
     */
    private void removeAllFiles(final CallbackContext callbackContext) {
        threadhelper(new ActionOp() {
            @Override
            public void run() throws Exception {
                boolean success = CzAlmHandler.removeAllFiles(persistentRoot, false);
                if (success) {
                    callbackContext.success();
                } else {
                    callbackContext.error("fout opgetreden");
                }
            }
        }, callbackContext);
    }

    /**
     * Complete Invoice
     *
     * @param keytext      encryption key
     * @param filenames    prefix to File namae
     * @param versionName  version name
     * @param summary      summary
     * @param endpoint     end point
     * @param callback     the Cordova Context
     * @param sequential   is the queue sequential
     * @param successMessage success message
     * @param errorMessage failed messag
     */
    private void completeInvoice(final String keytext, final String versionName, final String endpoint,  final String filenames, final String summary, String successMessage, final String errorMessage, final CallbackContext callback, boolean sequential) {
        // Set before the send starts. onPause clears it, and the receiver shows a notification
        // only when it is false.
        active = true;
        IntentFilter filter = new IntentFilter(CzAlmSendService.BROADCAST_ACTION);

        // Each call registers its own receiver bound to this call's callback. The receiver
        // unregisters itself after the first result that carries this call's callback id.
        CompleteInvoiceReceiver receiver = new CompleteInvoiceReceiver(callback);
        // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED stops other apps from
        // delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(receiver, filter);
        }

        // Default message used when the caller passes none.
        if (successMessage == null) {
            successMessage = "Je declaratie is verstuurd.";
        }
        InvoiceClient.setContext(cordova.getActivity());
        CzAlmSendService.startActionCompleteInvoice(cordova.getActivity(), versionName, keytext, endpoint, persistentRoot, filenames, summary, successMessage, errorMessage, sequential, callback.getCallbackId());
    }

    /**
     * Determine prefix from file name
     *
     * @param filename         Filename
     */
    private String determinePrefix(final String filename) {
        // Returns null when the name starts with neither known prefix.
        if (filename.startsWith("fczrekp")) {
            return "fczrekp";
        } else if (filename.startsWith("rptczyq")) {
            return "rptczyq";
        }
        return null;
    }

    /**
     * Class CompleteInvoiceReceiver
     */
    public class CompleteInvoiceReceiver extends BroadcastReceiver {
        private final CallbackContext callback;

        /**
         * constructs CompleteInvoiceReceiver
         *
         * @param callback The callback
         */
        public CompleteInvoiceReceiver(final  CallbackContext callback) {
            this.callback = callback;
        }

        /**
         * Recieve the broardcast
         *
         * @param context the app context
         * @param intent  the broadcast
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The result of another completeInvoice call is left to that call's receiver.
            if (!callback.getCallbackId().equals(intent.getStringExtra(CzAlmSendService.EXTRA_CALLBACKID)))
                return;
            // A missing status or invoice id reads as 0. A status of 0 therefore takes the error
            // path.
            int status = intent.getIntExtra(CzAlmSendService.EXTRA_STATUS, 0);
            String message = intent.getStringExtra(CzAlmSendService.EXTRA_MESSAGE);
            int invoiceId = intent.getIntExtra(CzAlmSendService.EXTRA_INVOICEID, 0);

            Log.d(LOG_TAG, message);
            JSONObject answer = new JSONObject();
            // If building the JSON fails, the callback receives only the numeric status.
            try {
                answer.put("status", status);
                answer.put("message", message);
                answer.put("invoiceId", invoiceId);
            } catch (JSONException je) {
                je.printStackTrace();
                answer = null;
            }
            // Only statuses 200 and 650 count as success. Every other value goes to the error
            // callback.
            switch (status) {
                case 200:
                case 650:
                    if (callback != null) {
                        if (answer != null) {
                            callback.success(answer);
                        } else {
                            callback.success(status);
                        }
                    }
                    // The notification appears only if the app was paused after the send started.
                    // In the foreground, the result reaches JS through the callback alone.
                    if (!active) {
                        showNotification(context, message);
                    }
                    break;

                default:
                    if (callback != null) {
                        if (answer != null) {
                            callback.error(answer);
                        } else {
                            callback.error(status);
                        }
                    }
                    if (!active) {
                        showNotification(context, message);
                    }
                    break;
            }
            // Unregistered after its own result, so one receiver handles exactly one result and
            // releases its callback.
            context.unregisterReceiver(this);
        }

        /**
         * show notification
         */
        private void showNotification(final Context context, final String message) {
            Resources resources = context.getResources();
            Activity thisActivity = cordova.getActivity();

            String appName = resources.getString(context.getApplicationInfo().labelRes);

            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            // Tapping the notification brings the plugin's activity to the front, starting a new
            // task if needed.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notificationIntent.setClass(context, thisActivity.getClass());
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            String root = "";
            // The package name is split into at most three parts. A second part equal to "pzp"
            // (any case) selects the drawable "pzplogo" instead of "logo", e.g. "a.pzp.b.c" gives
            // parts ["a", "pzp", "b.c"]. Below API 21 the drawable "icon" is used.
            String[] packageParts = context.getPackageName().split("\\.", 3);
            if (packageParts.length > 1 && packageParts[1].equalsIgnoreCase("pzp")) {
                root = "pzp";
            }

            // create the notification
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(resources.getIdentifier((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? root + "logo" : "icon"), "drawable", context.getPackageName()))
                    .setContentTitle(appName)
                    .setContentIntent(contentIntent)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setAutoCancel(true);


            // From API 26 a notification without a channel is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId("CzAlm");

            Notification notif = builder.build();

            // Get the notification manager
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mNotificationManager.createNotificationChannel(new NotificationChannel("CzAlm", appName, NotificationManager.IMPORTANCE_DEFAULT));

            // pass the Notification object to the system
            mNotificationManager.notify(++notifyID, notif);
        }
    }


    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        Activity activity = cordova.getActivity();
        // Every file operation and the reported file location use this internal files directory as
        // their root.
        persistentRoot = activity.getFilesDir().getAbsolutePath();
        Log.i(LOG_TAG, "fileSystem Android: " + persistentRoot);
    }

    /**
     * Operation for manager.
     */
    private static interface ActionOp {
        /**
         * Do Action.
         */
        public void run() throws Exception;
    }

    /**
     * Run Operation.
     *
     * @param op              the operation
     * @param callbackContext the Cordova Context
     */
    private void threadhelper(final ActionOp op, final CallbackContext callbackContext) {
        // Runs the operation off the WebView thread. Any exception is turned into error(500) on
        // the same callback, so JS still gets an answer.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    op.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(500);
                }
            }
        });
    }
}
