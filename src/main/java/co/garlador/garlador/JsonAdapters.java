package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The SDK's one Gson, with the serializers of recordings, shares, overflow strategies and frame
 * overlays; field and enum names come from @SerializedName.
 */
final class JsonAdapters {
    private JsonAdapters() {
    }

    static Gson create(Context context) {
        return new GsonBuilder()
                .registerTypeAdapter(Recording.class, bridge(new RecordingSerializer()))
                .registerTypeAdapter(Share.class, bridge(new ShareSerializer()))
                .registerTypeAdapter(BaseOverflowStrategy.class, bridge(new BaseOverflowStrategy.Serializer(context)))
                .registerTypeAdapter(FrameOverlay.class, bridge(new FrameOverlay.Serializer()))
                .create();
    }

    private static <T, A extends JsonSerializerAdapter<T> & JsonDeserializerAdapter> Object bridge(final A adapter) {
        return new Bridge<T>(adapter, adapter);
    }

    private static final class Bridge<T> implements JsonSerializer<T>, JsonDeserializer<T> {
        private final JsonSerializerAdapter<T> serializer;
        private final JsonDeserializerAdapter deserializer;

        Bridge(JsonSerializerAdapter<T> serializer, JsonDeserializerAdapter deserializer) {
            this.serializer = serializer;
            this.deserializer = deserializer;
        }

        @Override
        public JsonElement serialize(T src, Type type, com.google.gson.JsonSerializationContext context) {
            JsonElementWrapper json = serializer.serialize(src, type, new JsonSerializationContext(context));
            return json == null ? JsonNullWrapper.INSTANCE.element : json.element;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T deserialize(JsonElement json, Type type, com.google.gson.JsonDeserializationContext context) {
            return (T) deserializer.deserialize(JsonElementWrapper.wrap(json), type, new JsonDeserializationContext(context));
        }
    }
}
