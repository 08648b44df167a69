package co.garlador.garlador;

import com.google.gson.JsonArray;

class JsonArrayWrapper extends JsonElementWrapper {
    JsonArrayWrapper(JsonArray array) {
        super(array);
    }
}
