/*
 * Retrofit interface for the three invoice calls; each returns an unexecuted Call yielding
 * InvoiceResponse, and addPhoto and finalize reuse the id that createInvoice returned.
 */
package nl.cz.cordova.alm.rest;

import nl.cz.cordova.alm.model.AddPhotoToInvoiceModel;
import nl.cz.cordova.alm.model.CreateInvoiceModel;
import nl.cz.cordova.alm.model.FinalizeInvoiceModel;
import nl.cz.cordova.alm.model.InvoiceResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface InvoiceService {
    @POST("/api/invoice")
    Call<InvoiceResponse> createInvoice(@Body CreateInvoiceModel invoiceModel);

    @POST("/api/invoice/{id}/photo")
    Call<InvoiceResponse> addPhoto(@Path("id") int id, @Body AddPhotoToInvoiceModel photoModel);

    /**
     * The id is put into the path URL-encoded, and the body is written by the Gson from
     * InvoiceClient.
     */
    @POST("/api/invoice/{id}/finalize")
    Call<InvoiceResponse> finalize(@Path("id") int id, @Body FinalizeInvoiceModel finalizeModel);
}
