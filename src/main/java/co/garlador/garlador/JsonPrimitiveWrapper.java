package co.garlador.garlador;

import com.google.gson.JsonPrimitive;

class JsonPrimitiveWrapper extends JsonElementWrapper {
    JsonPrimitiveWrapper(JsonPrimitive primitive) {
        super(primitive);
    }

    JsonPrimitiveWrapper(String value) {
        this(new JsonPrimitive(value));
    }

    JsonPrimitiveWrapper(boolean value) {
        this(new JsonPrimitive(value));
    }
}
