package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * The SerializedName values are the stored and transmitted strings. Renaming the constants is harmless,
 * but changing these values breaks reading existing data.
 */
public enum ShareState {
    @SerializedName(value = "sent")
    SENT,
    @SerializedName(value = "clicked")
    CLICKED,
    @SerializedName(value = "opened")
    OPENED,
    @SerializedName(value = "installed")
    INSTALLED
}
