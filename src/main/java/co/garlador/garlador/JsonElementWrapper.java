package co.garlador.garlador;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON value of the SDK's serializers, over Gson's tree.
 */
class JsonElementWrapper {
    final JsonElement element;

    JsonElementWrapper(JsonElement element) {
        this.element = element;
    }

    /** Wraps a Gson element in the class for its kind; null stays null. */
    static JsonElementWrapper wrap(JsonElement element) {
        if (element == null) {
            return null;
        } else if (element.isJsonObject()) {
            return new JsonObjectWrapper(element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            return new JsonArrayWrapper(element.getAsJsonArray());
        } else if (element.isJsonPrimitive()) {
            return new JsonPrimitiveWrapper(element.getAsJsonPrimitive());
        }
        return JsonNullWrapper.INSTANCE;
    }

    JsonObjectWrapper getAsJsonObject() {
        return (JsonObjectWrapper) this;
    }

    JsonPrimitiveWrapper asPrimitive() {
        return (JsonPrimitiveWrapper) this;
    }

    /** Null for JSON null. */
    String getAsString() {
        return element.isJsonNull() ? null : element.getAsString();
    }

    int getAsInt() {
        return element.getAsInt();
    }

    double getAsDouble() {
        return element.getAsDouble();
    }

    boolean asBoolean() {
        return element.getAsBoolean();
    }

    List<JsonElementWrapper> getElements() {
        List<JsonElementWrapper> elements = new ArrayList<JsonElementWrapper>();
        for (JsonElement e : element.getAsJsonArray()) {
            elements.add(wrap(e));
        }
        return elements;
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
