/*
 * Sent nested under TravelInsuranceData inside ForeignInvoiceData; both fields go out as JSON
 * strings.
 */
package nl.cz.cordova.alm.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class TravelInsuranceData {

    @SerializedName("Company")
    public String company;

    @SerializedName("AccountNumber")
    public String accountNumber;

}
