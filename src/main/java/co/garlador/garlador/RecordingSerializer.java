/*
 * Converts a Recording to and from a Gson JSON object. Deserializing rebuilds a RecordingConfig
 * through its fluent setters, so stored values pass through the same clamping as user input, then
 * builds the Recording and applies its frame rate, media id, size and dates. Serializing writes
 * the matching keys, skipping dates and the overlay when they are absent.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements JsonDeserializer<Recording>, JsonSerializer<Recording> {

    @Override
    public Recording deserialize(JsonElement elem, Type unused, JsonDeserializationContext context) {
        return deserializeRecording(elem, unused, context);
    }

    public Recording deserializeRecording(JsonElement elem, Type unused, JsonDeserializationContext context) {
        JsonObject obj = elem.getAsJsonObject();
        RecordingConfig config = new RecordingConfig();

        // Both go through Gson's context; a missing key yields null from get, which the context
        // turns into a null value.
        BaseOverflowStrategy overflowStrategy = context.deserialize(obj.get("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = context.deserialize(obj.get("cropRect"), Rect.class);
        // frameRate runs before playbackFrameRate: frameRate may derive a playback rate (10 gives
        // 12 via ×1.2), which the stored targetPlaybackFrameRate set next replaces. These keys are
        // required; a missing one makes get return null and the chained call throw.
        config.setBaseOverflowStrategy(overflowStrategy)
                .id(obj.get("identifier").getAsString())
                .setCropRect(cropRect)
                .frameRate(obj.get("targetFrameRate").getAsInt())
                .lastFrameDelay(obj.get("lastFrameDelay").getAsInt())
                .maxFrames(obj.get("maxFrames").getAsInt())
                .playbackFrameRate(obj.get("targetPlaybackFrameRate").getAsInt())
                .peakLocation(obj.get("peakLocation").getAsDouble());

        // Only one overlay source is applied, checked in this order; serialize writes just
        // lastFrameOverlay, so the other two keys are read only when present in the input.
        if (obj.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(obj.get("lastFrameOverlayUrl").getAsString());
        } else if (obj.has("lastFrameOverlayImage")) {
            int id = obj.get("lastFrameOverlayImage").getAsInt();
            // A resource id of 0 is treated as no overlay.
            if (id != 0) {
                config.lastFrameOverlay(id);
            }
        } else if (obj.has("lastFrameOverlay")) {
            FrameOverlay lastFrameOverlay = context.deserialize(obj.get("lastFrameOverlay"), FrameOverlay.class);
            config.setLastFrameOverlay(lastFrameOverlay);
        }

        Recording recording = new Recording(config, false);
        // frameRate is kept on the Recording itself, separate from targetFrameRate, which went
        // into the config.
        recording.setFrameRate(obj.get("frameRate").getAsInt());

        if (obj.has("mediaId")) {
            recording.setMediaId(obj.get("mediaId").getAsString());
        }

        recording.setSize(obj.get("width").getAsInt(), obj.get("height").getAsInt());

        // parseDate returns null for a missing key, a JSON null or an unparsable string, so either
        // date may end up null.
        recording.setDateCreated(parseDate(obj, "dateCreated"));
        recording.setDateFinished(parseDate(obj, "dateFinished"));
        return recording;
    }

    @Override
    public JsonElement serialize(Recording src, Type unused, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.add("overflowStrategy", context.serialize(src.getOverflowStrategy(), BaseOverflowStrategy.class));
        obj.add("cropRect", context.serialize(src.getCropRect()));
        obj.addProperty("identifier", src.getIdentifier());
        obj.addProperty("targetFrameRate", src.getTargetFrameRate());
        obj.addProperty("lastFrameDelay", src.getLastFrameDelay());
        obj.addProperty("targetPlaybackFrameRate", src.getTargetPlaybackFrameRate());
        obj.addProperty("maxFrames", src.getMaxFrames());
        obj.addProperty("width", src.getWidth());
        obj.addProperty("height", src.getHeight());

        Date date = src.getDateFinished();
        if (date != null) {
            // Dates include milliseconds; each is written only when set, matching parseDate's null
            // handling.
            obj.addProperty("dateFinished", ISO8601Utils.format(date, true));
        }

        date = src.getDateCreated();
        if (date != null) {
            obj.addProperty("dateCreated", ISO8601Utils.format(date, true));
        }

        obj.addProperty("peakLocation", src.getPeakLocation());
        FrameOverlay lastFrameOverlay = src.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            obj.add("lastFrameOverlay", context.serialize(lastFrameOverlay));
        }

        obj.addProperty("frameRate", src.getFrameRate());
        obj.addProperty("mediaId", src.getMediaId());
        return obj;
    }

    /**
     * A parse failure is logged, not thrown, so one bad date does not discard the whole recording.
     */
    private Date parseDate(JsonObject obj, String key) {
        JsonElement dateElem = obj.get(key);
        if (dateElem == null) {
            return null;
        }
        String str = dateElem.isJsonNull() ? null : dateElem.getAsString();
        if (str == null) {
            return null;
        }
        Date date = null;
        try {
            date = ISO8601Utils.parse(str, new ParsePosition(0));
        } catch (ParseException e) {
            Diagnostics.log("Failed to parse recording date: ");
        }
        return date;
    }
}
