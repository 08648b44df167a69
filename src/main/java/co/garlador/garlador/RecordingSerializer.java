package co.garlador.garlador;

import android.graphics.Rect;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Converts a Recording to and from a JSON object. The key names written by serialize are the ones
 * read by deserializeRecording.
 */
class RecordingSerializer implements JsonDeserializerAdapter, JsonSerializerAdapter<Recording> {

    @Override
    public Object deserialize(JsonElementWrapper elem, Type unused, JsonReadContext context) {
        return deserializeRecording(elem, unused, context);
    }

    public Recording deserializeRecording(JsonElementWrapper elem, Type unused, JsonReadContext context) {
        JsonObjectWrapper obj = elem.asObject();
        RecordingConfig config = new RecordingConfig();

        BaseOverflowStrategy overflowStrategy = (BaseOverflowStrategy) context.deserialize(obj.get("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = (Rect) context.deserialize(obj.get("cropRect"), Rect.class);
        // Values go through the public setters, so stored values are clamped again on load.
        // frameRate must come before playbackFrameRate: frameRate derives a playback rate, and the
        // later explicit call overwrites it and marks it as set. Keys read here without a has()
        // check are expected to be present.
        config.setBaseOverflowStrategy(overflowStrategy)
                .id(obj.get("identifier").asString())
                .setCropRect(cropRect)
                .frameRate(obj.get("targetFrameRate").asInt())
                .lastFrameDelay(obj.get("lastFrameDelay").asInt())
                .maxFrames(obj.get("maxFrames").asInt())
                .playbackFrameRate(obj.get("targetPlaybackFrameRate").asInt())
                .peakLocation(obj.get("peakLocation").asDouble());

        // Only one overlay source is applied, in this order: asset url, resource id, serialized
        // overlay object. A resource id of 0 is treated as no overlay.
        if (obj.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(obj.get("lastFrameOverlayUrl").asString());
        } else if (obj.has("lastFrameOverlayImage")) {
            int id = obj.get("lastFrameOverlayImage").asInt();
            if (id != 0) {
                config.lastFrameOverlay(id);
            }
        } else if (obj.has("lastFrameOverlay")) {
            FrameOverlay lastFrameOverlay = (FrameOverlay) context.deserialize(obj.get("lastFrameOverlay"), FrameOverlay.class);
            config.setLastFrameOverlay(lastFrameOverlay);
        }

        Recording recording = new Recording(config, false);
        recording.setFrameRate(obj.get("frameRate").asInt());

        if (obj.has("mediaId")) {
            recording.setMediaId(obj.get("mediaId").asString());
        }

        recording.setSize(obj.get("width").asInt(), obj.get("height").asInt());

        // Missing, non-string or unparseable dates become null.
        recording.setDateCreated(parseDate(obj, "dateCreated"));
        recording.setDateFinished(parseDate(obj, "dateFinished"));
        return recording;
    }

    @Override
    public JsonElementWrapper serialize(Recording src, Type unused, JsonWriteContext context) {
        JsonObjectWrapper obj = new JsonObjectWrapper();
        obj.add("overflowStrategy", context.serializeAs(src.getOverflowStrategy(), BaseOverflowStrategy.class));
        obj.add("cropRect", context.serialize(src.getCropRect()));
        obj.addString("identifier", src.getIdentifier());
        obj.addNumber("targetFrameRate", src.getTargetFrameRate());
        obj.addNumber("lastFrameDelay", src.getLastFrameDelay());
        obj.addNumber("targetPlaybackFrameRate", src.getTargetPlaybackFrameRate());
        obj.addNumber("maxFrames", src.getMaxFrames());
        obj.addNumber("width", src.getWidth());
        obj.addNumber("height", src.getHeight());

        // Dates are written only when present; parseDate maps an absent key back to null.
        Date date = src.getDateFinished();
        if (date != null) {
            obj.addString("dateFinished", DateUtil.format(date, true));
        }

        date = src.getDateCreated();
        if (date != null) {
            obj.addString("dateCreated", DateUtil.format(date, true));
        }

        obj.addNumber("peakLocation", src.getPeakLocation());
        FrameOverlay lastFrameOverlay = src.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            obj.add("lastFrameOverlay", context.serialize(lastFrameOverlay));
        }

        obj.addNumber("frameRate", src.getFrameRate());
        obj.addString("mediaId", src.getMediaId());
        return obj;
    }

    private Date parseDate(JsonObjectWrapper obj, String key) {
        JsonElementWrapper dateElem = obj.get(key);
        if (dateElem == null) {
            return null;
        }
        String str = dateElem.asString();
        if (str == null) {
            return null;
        }
        Date date = null;
        // A parse failure is logged and yields null rather than failing the whole recording.
        try {
            date = DateUtil.parse(str, new ParsePosition(0));
        } catch (ParseException e) {
            SdkLog.log("Failed to parse recording date: ");
        }
        return date;
    }
}
