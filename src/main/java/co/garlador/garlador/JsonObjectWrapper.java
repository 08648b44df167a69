package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class JsonObjectWrapper extends JsonElementWrapper {
    private final JsonObject object;

    JsonObjectWrapper() {
        this(new JsonObject());
    }

    JsonObjectWrapper(JsonObject object) {
        super(object);
        this.object = object;
    }

    /** Null when the key is absent; JsonNullWrapper.INSTANCE for a JSON null. */
    JsonElementWrapper get(String key) {
        return wrap(object.get(key));
    }

    JsonObjectWrapper getJsonObject(String key) {
        JsonElementWrapper value = get(key);
        return value instanceof JsonObjectWrapper ? (JsonObjectWrapper) value : null;
    }

    boolean has(String key) {
        return object.has(key);
    }

    List<Map.Entry<String, JsonElementWrapper>> entries() {
        List<Map.Entry<String, JsonElementWrapper>> entries = new ArrayList<Map.Entry<String, JsonElementWrapper>>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<String, JsonElementWrapper>(entry.getKey(), wrap(entry.getValue())));
        }
        return entries;
    }

    /** Adds a wrapped element, a string, a number or a boolean; null is JSON null. */
    void add(String key, Object value) {
        if (value == null || value instanceof JsonElementWrapper) {
            object.add(key, value == null ? JsonNullWrapper.INSTANCE.element : ((JsonElementWrapper) value).element);
        } else if (value instanceof Number) {
            object.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            object.addProperty(key, (Boolean) value);
        } else {
            object.addProperty(key, value.toString());
        }
    }
}
