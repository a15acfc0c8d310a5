/*
 * Body for the finalize call; Gson writes each field under the capitalized key given, and Parceler
 * lets Android pass it in parcels.
 */
package nl.cz.cordova.alm.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class FinalizeInvoiceModel {

    @SerializedName("IsAccident")
    public boolean isAccident;

    @SerializedName("PayCustomer")
    public boolean payCustomer;

    @SerializedName("ForeignInvoiceData")
    public ForeignInvoiceData foreignInvoiceData;

    @SerializedName("Token")
    public String token;

}
