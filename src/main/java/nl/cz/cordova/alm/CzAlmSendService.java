/*
 * Sends one invoice to a REST backend in three asynchronous Retrofit steps: create the invoice,
 * upload each listed file as base64 data, then finalize it with a JSON summary.
 * startActionCompleteInvoice packs the arguments into an Intent, and onHandleIntent unpacks them
 * and calls handleActionCompleteInvoice, which enqueues the create call. When create returns a
 * positive id, InvoiceObserver.setInvoiceId starts the uploads, and each accepted upload raises a
 * counter that either sends the next file or, once all are counted, the finalize call.
 * InvoiceObserver holds the state shared by these callbacks for one run: invoice id, accepted
 * count and a stop flag. Each terminal outcome is reported by broadcastResult, tagged with the
 * caller's callback id.
 */
package nl.cz.cordova.alm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import nl.cz.cordova.alm.model.AddPhotoToInvoiceModel;
import nl.cz.cordova.alm.model.CreateInvoiceModel;
import nl.cz.cordova.alm.model.FinalizeInvoiceModel;
import nl.cz.cordova.alm.model.InvoiceResponse;
import nl.cz.cordova.alm.rest.InvoiceClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each intent starts its own run with a new InvoiceClient and InvoiceObserver, so runs share no
 * upload state; only the firstTry field lives on the service itself.
 */
public class CzAlmSendService extends IntentService {
    /**
     * onHandleIntent acts only on intents carrying this action.
     */
    private static final String ACTION_COMPLETE_INVOICE = "nl.cz.cordova.alm.action.COMPLETE_INVOICE";

    /**
     * These public keys are the contract with whatever receives the result broadcast: action,
     * message, status, invoice id and callback id.
     */
    public static final String BROADCAST_ACTION = "nl.cz.cordova.alm.action.BRADCAST";
    public static final String EXTRA_MESSAGE = "nl.cz.cordova.alm.extra.MESSAGE";
    public static final String EXTRA_STATUS = "nl.cz.cordova.alm.extra.STATUS";
    public static final String EXTRA_INVOICEID = "nl.cz.cordova.alm.extra.INVOICEID";
    public static final String EXTRA_CALLBACKID = "nl.cz.cordova.alm.extra.CALLBACKID";

    /**
     * These keys only carry arguments from startActionCompleteInvoice to onHandleIntent inside the
     * same class.
     */
    private static final String EXTRA_RESTURL = "nl.cz.cordova.alm.extra.URL";
    private static final String EXTRA_VERSIONNAME = "nl.cz.cordova.alm.extra.VERSIONNAME";
    private static final String EXTRA_TOKEN = "nl.cz.cordova.alm.extra.TOKEN";
    private static final String EXTRA_ROOT = "nl.cz.cordova.alm.extra.ROOT";
    private static final String EXTRA_FILENAMES = "nl.cz.cordova.alm.extra.FILENAMES";
    private static final String EXTRA_SUMMARY = "nl.cz.cordova.alm.extra.SUMMARY";
    private static final String EXTRA_SUCCESSMESSAGE = "nl.cz.cordova.alm.extra.SUCCESSMESSAGE";
    private static final String EXTRA_ERRORMESSAGE = "nl.cz.cordova.alm.extra.ERRORMESSAGE";
    private static final String EXTRA_SEQUENTIAL = "nl.cz.cordova.alm.extra.SEQUENTIAL";

    private static final String LOG_TAG = "CzAlmSendService";
    private boolean firstTry;

    /**
     * Builds an explicit intent for this service and starts it. filenames must be non-null because
     * it is split here; the other strings are stored as given and may be null, which makes the
     * later code fall back to server messages.
     */
    public static void startActionCompleteInvoice(Context context, String versionName, String token, String resturl, String root, String filenames, String summary, String successMessage, String errorMessage, boolean sequential, String callbackId) {
        Intent intent = new Intent(context, CzAlmSendService.class);
        intent.setAction(ACTION_COMPLETE_INVOICE);

        intent.putExtra(EXTRA_VERSIONNAME, versionName);
        intent.putExtra(EXTRA_TOKEN, token);
        intent.putExtra(EXTRA_RESTURL, resturl);
        intent.putExtra(EXTRA_SUCCESSMESSAGE, successMessage);
        intent.putExtra(EXTRA_ERRORMESSAGE, errorMessage);
        intent.putExtra(EXTRA_SEQUENTIAL, sequential);
        intent.putExtra(EXTRA_CALLBACKID, callbackId);
        intent.putExtra(EXTRA_ROOT, root);
        // Filenames arrive as one comma-separated string and travel as an array, for example
        // "a.jpg,b.pdfz" becomes two entries; photo order in sequential mode follows this order.
        intent.putExtra(EXTRA_FILENAMES, filenames.split(","));
        intent.putExtra(EXTRA_SUMMARY, summary);

        context.startService(intent);
    }

    /**
     * The string is passed to IntentService as the name of its worker thread.
     */
    public CzAlmSendService() {
        super("nl.cz.cordova.alm.CzAlmSendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored without a broadcast, so the caller gets no
        // result for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_COMPLETE_INVOICE.equals(action)) {
                firstTry = true;
                final String versionName = intent.getStringExtra(EXTRA_VERSIONNAME);
                final String token = intent.getStringExtra(EXTRA_TOKEN);
                final String resturl = intent.getStringExtra(EXTRA_RESTURL);
                final String root = intent.getStringExtra(EXTRA_ROOT);
                final String successMessage = intent.getStringExtra(EXTRA_SUCCESSMESSAGE);
                final String errorMessage = intent.getStringExtra(EXTRA_ERRORMESSAGE);
                final String[] filenames = intent.getStringArrayExtra(EXTRA_FILENAMES);
                final String summary = intent.getStringExtra(EXTRA_SUMMARY);
                // When the extra is absent the run defaults to sequential uploads.
                final boolean sequential = intent.getBooleanExtra(EXTRA_SEQUENTIAL, true);
                final String callbackId = intent.getStringExtra(EXTRA_CALLBACKID);
                handleActionCompleteInvoice(versionName, token, resturl, root, filenames, summary, successMessage, errorMessage, sequential, callbackId);
            }
        }
    }

    /**
     * Compleet invoice
     */

    private void handleActionCompleteInvoice(String versionName, String token, String resturl, String root, String[] filenames, String summary, String successMessage, String errorMessage, boolean sequential, String callbackId) {
        // The catch only covers exceptions thrown while building the client, the observer or
        // enqueueing the call; anything thrown later inside a callback is outside this try.
        try {

            InvoiceClient ivc = new InvoiceClient(resturl, versionName);

            // The observer is created before the create call so the success callback can hand it
            // the new id and let it drive the uploads.
            InvoiceObserver observer = new InvoiceObserver(ivc, token, root, filenames, summary, successMessage, errorMessage, sequential, callbackId);

            CreateInvoiceModel model = new CreateInvoiceModel();
            model.setToken(token);

            Call<InvoiceResponse> createCall = ivc.getInvoiceService().createInvoice(model);

            // callback van de post
            // The call is asynchronous, so onHandleIntent returns before any response arrives.
            // Every later step is driven from callbacks: create, then uploads through the
            // observer, then finalize.
            createCall.enqueue(new Callback<InvoiceResponse>() {
                @Override
                public void onResponse(Call<InvoiceResponse> call, Response<InvoiceResponse> response) {

                    if (response.isSuccessful()) {
                        InvoiceResponse createResponse = response.body();
                        // A 2xx reply still counts as failure when the body is missing or its id
                        // is not positive. The invoice id broadcast here is the observer's, still
                        // 0 because setInvoiceId has not been called.
                        if (createResponse == null || createResponse.getId() <= 0) {
                            // anders
                            Log.d(LOG_TAG, "createResponse anders dan 200 of 650");
                            // The status is 500 for a missing body, otherwise the body's own
                            // status; the caller's errorMessage, if non-null, wins over the server
                            // text.
                            broadcastResult(createResponse == null ? 500 : createResponse.getStatus(), errorMessage == null ? (createResponse == null ? "CreateInvoice: Fout opgetreden" : createResponse.getMessage()) : errorMessage, observer.getInvoiceId(), callbackId);
                        } else {
                            // hoera
                            // hierna de nog te sturen documenten opzetten
                            observer.setInvoiceId(createResponse.getId()); // dit zorgt tevens voor in gang zetten van document verzendingen
                            Log.d(LOG_TAG, "hoera create succes: " + createResponse.getStatus());

                        }
                    } else {
                        // Foutcode beschikbaar:
                        int statusCode = response.code();
                        Log.d(LOG_TAG, "response code anders dan 2xx");
                        // With a non-2xx reply no invoice exists yet, so the id sent is 0 and the
                        // HTTP code becomes the status.
                        broadcastResult(statusCode, errorMessage == null ? response.message() : errorMessage, 0, callbackId);
                    }
                }

                @Override
                public void onFailure(Call<InvoiceResponse> call, Throwable t) {
                    Log.d(LOG_TAG, "CreateInvoice: Er is een fout opgetreden!");
                    broadcastResult(500, errorMessage == null ? "CreateInvoice: Fout opgetreden" : errorMessage, 0, callbackId);
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unexpected error: " + e.getMessage());
            broadcastResult(500, errorMessage == null ? "Exception: " + e.getMessage() : errorMessage, 0, callbackId);
        }
    }


    /**
     * Encodes one file through CzAlmHandler.toBase64 using the observer's root and the token, then
     * posts it to the observer's current invoice id. An accepted reply only increments the
     * observer's counter; the observer decides whether to send more or finalize.
     */
    private void sendDocument(InvoiceClient ivc, InvoiceObserver observer, String token, String photo, String errorMessage) {

        AddPhotoToInvoiceModel addModel = new AddPhotoToInvoiceModel();
        addModel.setToken(token);
        String base64Data = CzAlmHandler.toBase64(observer.getRoot(), token, photo);
        // A null or empty encoding stops the run before any network call for this file.
        if (base64Data != null && !base64Data.isEmpty()) {
            // The prefix depends only on the filename suffix: "scan.pdfz" gets "base64.pdf" and
            // any other name gets "base64data", with the encoded bytes appended directly after it.
            addModel.setImageData((photo.endsWith("pdfz") ? "base64.pdf" : "base64data") + base64Data);
            Call<InvoiceResponse> addCall = ivc.getInvoiceService().addPhoto(observer.getInvoiceId(), addModel);

            // callback van de post
            addCall.enqueue(new Callback<InvoiceResponse>() {
                @Override
                public void onResponse(Call<InvoiceResponse> call, Response<InvoiceResponse> response) {

                    if (response.isSuccessful()) {
                        InvoiceResponse addPhotoResponse = response.body();
                        // && binds tighter than ||, so this fails on a null body or on a status
                        // that is neither 200 nor 650; a status of 650 is accepted like 200.
                        if (addPhotoResponse == null || addPhotoResponse.getStatus() != 200 && addPhotoResponse.getStatus() != 650) {
                            Log.d(LOG_TAG, "Fout bij uploaden foto");
                            // Setting the stop flag before broadcasting keeps later accepted
                            // uploads in parallel mode from sending more files or the finalize
                            // call.
                            observer.setStopSendingInvoice(true);
                            broadcastResult(addPhotoResponse == null ? 500 : addPhotoResponse.getStatus(), errorMessage == null ? (addPhotoResponse == null ? "Fout bij uploaden foto" : addPhotoResponse.getMessage()) : errorMessage, observer.getInvoiceId(), observer.getCallbackId());

                        } else {
                            // hoera
                            Log.d(LOG_TAG, "hoera addphoto succes: " + addPhotoResponse.getStatus());
                            observer.addOneToCountInvoiceDocuments();
                        } 
                    } else {
                        // Foutcode beschikbaar:
                        int statusCode = response.code();
                        Log.d(LOG_TAG, "response code anders dan 2xx");
                        // This branch broadcasts invoice id 0 rather than the observer's id.
                        broadcastResult(statusCode, errorMessage == null ? response.message() : errorMessage, 0, observer.getCallbackId());
                    }
                }

                @Override
                public void onFailure(Call<InvoiceResponse> call, Throwable throwable) {
                    Log.d(LOG_TAG, "Fout bij uploaden foto");
                    // A transport failure is handled like a rejected upload: stop the run and
                    // report the known invoice id.
                    observer.setStopSendingInvoice(true);
                    broadcastResult(500, errorMessage == null ? "Fout bij uploaden foto" : errorMessage, observer.getInvoiceId(), observer.getCallbackId());
                }
            });
        } else {
            Log.d(LOG_TAG, "Fout bij encryptie foto");
            observer.setStopSendingInvoice(true);
            // This message is fixed and does not use the caller's errorMessage.
            broadcastResult(500, "Verzenden is helaas mislukt", observer.getInvoiceId(), observer.getCallbackId());
        }
    }

    /**
     * Parses the summary JSON with Gson into FinalizeInvoiceModel and posts it for invoiceId; this
     * is the only path that broadcasts success. It is called from addOneToCountInvoiceDocuments
     * once the count reaches the number of files.
     */
    private void sendSummary(InvoiceClient ivc, final String token, final int invoiceId, String summary, final String successMessage, final String errorMessage, final String callbackId) {
        FinalizeInvoiceModel finalizeInvoiceModel = new Gson().fromJson(summary, FinalizeInvoiceModel.class);
        Call<InvoiceResponse> finalizeCall = ivc.getInvoiceService().finalize(invoiceId, finalizeInvoiceModel);

        // callback van de post
        finalizeCall.enqueue(new Callback<InvoiceResponse>() {
            @Override
            public void onResponse(Call<InvoiceResponse> call, Response<InvoiceResponse> response) {

                if (response.isSuccessful()) {
                    InvoiceResponse finalizeResult = response.body();
                    // The same acceptance rule as uploads applies: the body must exist and carry
                    // status 200 or 650.
                    if (finalizeResult == null || finalizeResult.getStatus() != 200 && finalizeResult.getStatus() != 650) {
                        Log.d(LOG_TAG, "finalizeResult anders dan 200 of 650");
                        broadcastResult(finalizeResult == null ? 500 : finalizeResult.getStatus(), errorMessage == null ? (finalizeResult == null ? "FinalizeInvoice: Fout opgetreden" : finalizeResult.getMessage()) : errorMessage, invoiceId, callbackId);
                    } else {
                        // hoera
                        Log.d(LOG_TAG, "hoera finalize succes: " + finalizeResult.getStatus());

                        // The success broadcast carries the body's status, 200 or 650, and the
                        // caller's successMessage if given, otherwise the server's message.
                        broadcastResult(finalizeResult.getStatus(), successMessage == null ? finalizeResult.getMessage() : successMessage, invoiceId, callbackId);


                    }
                } else {
                    // Foutcode beschikbaar:
                    int statusCode = response.code();
                    Log.d(LOG_TAG, "response code anders dan 2xx");
                    // As with the other non-2xx branches, the id is sent as 0.
                    broadcastResult(statusCode, errorMessage == null ? response.message() : errorMessage, 0, callbackId);
                }

            }

            @Override
            public void onFailure(Call<InvoiceResponse> call, Throwable throwable) {
                Log.d(LOG_TAG, "FinalizeInvoice: Fout opgetreden");
                broadcastResult(500, errorMessage == null ? "FinalizeInvoice: Fout opgetreden" : errorMessage, invoiceId, callbackId);
            }
        });
    }


    /**
     * Every outcome, success or failure, is reported through this one broadcast. It carries a
     * status, a message and an invoice id, where 0 means no id is reported. Wherever one is given,
     * a non-null caller message replaces the server's message. The callback id tells the receivers
     * which call the result belongs to.
     */
    private void broadcastResult(int status, String message, int invoiceId, String callbackId) {
        // The broadcast goes out through Context.sendBroadcast, so any receiver registered for
        // BROADCAST_ACTION gets it.
        Intent localIntent = new Intent(BROADCAST_ACTION)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_INVOICEID, invoiceId)
                .putExtra(EXTRA_CALLBACKID, callbackId);
        this.sendBroadcast(localIntent);

    }


    /**
     * Non-static inner class, so it calls the service's sendDocument, sendSummary and
     * broadcastResult directly. One instance belongs to one run and is the only holder of that
     * run's progress.
     */
    private class InvoiceObserver  {
        private final InvoiceClient client;
        private final String token;
        private final String root;
        private final String[] photos;
        private final String summary;
        private final String successMessage;
        private final String errorMessage;
        private final boolean sequential;
        /**
         * Fixed at construction; 0 when photos is null, and compared against the accepted count to
         * decide when to finalize.
         */
        private final int photoCount;
        private final String callbackId;

        /**
         * Number of uploads the server accepted so far; in sequential mode it doubles as the index
         * of the next file.
         */
        private int countInvoiceDocuments = 0;
        /**
         * Set by any failed upload; once true no further upload or finalize is started by this
         * observer.
         */
        private boolean stopSendingInvoice = false;
        /**
         * 0 until the create call returns a positive id.
         */
        private int invoiceId = 0;

        public InvoiceObserver(InvoiceClient ivc, String token, String root, String[] photos, String summary, String successMessage, String errorMessage, boolean sequential, String callbackId) {
            this.client = ivc;
            this.token = token;
            this.root = root;
            this.photos = photos;
            this.summary = summary;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
            this.sequential = sequential;
            this.callbackId = callbackId;
            this.photoCount = photos != null ? photos.length : 0;
        }

        public int getCountInvoiceDocuments() {
            return countInvoiceDocuments;
        }

        /**
         * Called once per upload that the server accepted. Synchronized so the increment and the
         * decision that follows are made by one caller at a time. In sequential mode the new count
         * is also the index of the next photo. For example, with 3 photos, count 1 sends
         * photos[1], and count 3 equals photoCount, which triggers finalize. In parallel mode
         * setInvoiceId has sent all photos already, so the count only waits for finalize.
         */
        public synchronized void addOneToCountInvoiceDocuments() {
            countInvoiceDocuments = countInvoiceDocuments + 1;
            if (!stopSendingInvoice)
                if (countInvoiceDocuments == photoCount) {
                    sendSummary(client, token, invoiceId, summary, successMessage, errorMessage, callbackId);
                } else if (sequential) {
                    // Example with 3 files: after the first accept the count is 1 and photos[1] is
                    // sent, after the second photos[2], and the third makes the count 3, which
                    // matched the branch above.
                    sendDocument(client, this, token, photos[countInvoiceDocuments], errorMessage);
                }
        }

        public boolean isStopSendingInvoice() {
            return stopSendingInvoice;
        }

        /**
         * Written from the upload callbacks and read inside addOneToCountInvoiceDocuments.
         */
        public void setStopSendingInvoice(boolean stopSendingInvoice) {
            this.stopSendingInvoice = stopSendingInvoice;
        }

        public int getInvoiceId() {
            return invoiceId;
        }

        /**
         * The id must be stored before any upload starts, because each addPhoto call and the final
         * finalize call address the invoice by this id. It starts the uploads: the first photo
         * in sequential mode, all photos at once otherwise.
         */
        public void setInvoiceId(int invoiceId) {
            this.invoiceId = invoiceId;
            if (sequential) {
                // countInvoiceDocuments is still 0 here, so the first file is sent first.
                sendDocument(client, this, token, photos[countInvoiceDocuments], errorMessage);
            } else {
                // Enqueues every upload at once without waiting for replies; accepted replies may
                // then arrive in any order, and only the count, not the order, decides when to
                // finalize.
                for (int i = 0; i < photos.length; i++) {
                    sendDocument(client, this, token, photos[i], errorMessage);
                }
            }
        }

        /**
         * Passed to CzAlmHandler.toBase64 together with each filename to read the file.
         */
        public String getRoot() {
            return root;
        }

        /**
         * Lets the upload callbacks tag their broadcasts with this run's callback id.
         */
        public String getCallbackId() {
            return callbackId;
        }
    }





}
