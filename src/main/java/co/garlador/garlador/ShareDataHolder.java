package co.garlador.garlador;

/**
 * Holds the id nested under the "data" object.
 */
class ShareDataHolder {

    @JsonName(value = "data")
    private Payload payload;

    private static class Payload {
        @JsonName(value = "id")
        String id;
    }

    public String getId() {
        // Null when the JSON has no "data" object, and also when that object has no id.
        return payload != null ? payload.id : null;
    }
}
