package co.garlador.garlador;

import java.lang.reflect.Type;

interface JsonSerializerAdapter<T> {
    JsonElementWrapper serialize(T src, Type type, JsonSerializationContext context);
}
