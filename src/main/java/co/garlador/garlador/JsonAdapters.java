package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The SDK's one Gson, with the serializers of recordings, shares, overflow strategies and frame
 * overlays; field and enum names come from @SerializedName.
 */
final class JsonAdapters {
    private JsonAdapters() {
    }

    static Gson create(Context context) {
        return new GsonBuilder()
                .registerTypeAdapter(Recording.class, new RecordingSerializer())
                .registerTypeAdapter(Share.class, new ShareSerializer())
                .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(context))
                .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                .create();
    }
}
