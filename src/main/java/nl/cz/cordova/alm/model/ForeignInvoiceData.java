/*
 * Sent nested under the ForeignInvoiceData key inside the finalize body.
 */
package nl.cz.cordova.alm.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class ForeignInvoiceData {

    /**
     * Both dates stay strings, so Gson sends whatever format the caller sets.
     */
    @SerializedName("StartDate")
    public String startDate;

    @SerializedName("EndDate")
    public String endDate;

    /**
     * Left null, this key is dropped from the JSON, since the Gson built in InvoiceClient does not
     * serialize nulls.
     */
    @SerializedName("TravelInsuranceData")
    public TravelInsuranceData travelInsuranceData;

    @SerializedName("IsExistingCondition")
    public boolean isExistingCondition;

    @SerializedName("Country")
    public String country;

}
