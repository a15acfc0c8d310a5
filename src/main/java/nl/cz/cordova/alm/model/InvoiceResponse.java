/*
 * Reply that Gson reads from each of the three invoice calls; Parceler lets it be parcelled, and
 * the getters only return the public fields.
 */
package nl.cz.cordova.alm.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class InvoiceResponse {

    /**
     * The id that addPhoto and finalize take in their path after createInvoice.
     */
    @SerializedName("Id")
    public int id;

    @SerializedName("Status")
    public int status;

    @SerializedName("Message")
    public String message;

    @SerializedName("UpdateWarning")
    public String updateWarning;

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getUpdateWarning() {
        return updateWarning;
    }
}
