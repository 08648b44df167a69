package co.garlador.garlador;

import com.google.gson.JsonNull;

final class JsonNullWrapper extends JsonElementWrapper {
    static final JsonNullWrapper INSTANCE = new JsonNullWrapper();

    private JsonNullWrapper() {
        super(JsonNull.INSTANCE);
    }
}
