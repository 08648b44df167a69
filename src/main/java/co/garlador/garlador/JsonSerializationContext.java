package co.garlador.garlador;

import java.lang.reflect.Type;

/**
 * Serializes values inside a serializer, through the SDK's Gson.
 */
class JsonSerializationContext {
    private final com.google.gson.JsonSerializationContext context;

    JsonSerializationContext(com.google.gson.JsonSerializationContext context) {
        this.context = context;
    }

    JsonElementWrapper serialize(Object src) {
        return JsonElementWrapper.wrap(context.serialize(src));
    }

    JsonElementWrapper serialize(Object src, Type type) {
        return JsonElementWrapper.wrap(context.serialize(src, type));
    }
}
