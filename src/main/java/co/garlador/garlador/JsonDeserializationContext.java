package co.garlador.garlador;

import java.lang.reflect.Type;

/**
 * Deserializes values inside a deserializer, through the SDK's Gson.
 */
class JsonDeserializationContext {
    private final com.google.gson.JsonDeserializationContext context;

    JsonDeserializationContext(com.google.gson.JsonDeserializationContext context) {
        this.context = context;
    }

    Object deserialize(JsonElementWrapper json, Type type) {
        return json == null ? null : context.deserialize(json.element, type);
    }
}
