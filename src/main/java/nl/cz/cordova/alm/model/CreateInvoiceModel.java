/*
 * Carries only the token, which Gson writes as the JSON member Token; @Parcel makes it parcelable
 * through Parceler.
 */
package nl.cz.cordova.alm.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * Body of the create call.
 */
@Parcel
public class CreateInvoiceModel {

    @SerializedName("Token")
    public String token;

    public void setToken(String token) {
        this.token = token;
    }
}
