package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the id nested under the "data" object.
 */
class ShareDataHolder {

    @SerializedName(value = "data")
    private Payload payload;

    private static class Payload {
        @SerializedName(value = "id")
        String id;
    }

    public String getId() {
        // Null when the JSON has no "data" object, and also when that object has no id.
        return payload != null ? payload.id : null;
    }
}
