/*
 * Holds the token and the marked image data, which Gson writes as the JSON members Token and
 * ImageData. @Parcel makes the object parcelable through Parceler.
 */
package nl.cz.cordova.alm.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * Body of the addPhoto call. The image data starts with its type marker, followed by the base64
 * content.
 */
@Parcel
public class AddPhotoToInvoiceModel {

    @SerializedName("Token")
    public String token;

    @SerializedName("ImageData")
    public String imageData;

    public void setToken(String token) {
        this.token = token;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }
}
