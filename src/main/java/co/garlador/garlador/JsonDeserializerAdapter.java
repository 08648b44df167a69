package co.garlador.garlador;

import java.lang.reflect.Type;

interface JsonDeserializerAdapter {
    Object deserialize(JsonElementWrapper json, Type type, JsonDeserializationContext context);
}
