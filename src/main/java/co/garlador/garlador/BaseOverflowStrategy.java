/*
 * Abstract base for the strategies a recording uses to handle frames, built from the
 * OverflowStrategy enum by create or rebuilt from JSON by the nested Serializer. Serializer writes
 * each strategy as an object holding its name and the subclass's own data. On reading, it picks
 * the subclass by name and then calls fromJsonData on it. The recording's files are attached
 * through setRecording and read back by getFrames, which gives an empty list until one is set. The
 * score hooks default to a logged message and a score of 0; a subclass that keeps a score
 * overrides them.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

abstract class BaseOverflowStrategy {
    /**
     * Volatile, so a value set on one thread is seen by getFrames on another; null until
     * setRecording is called.
     */
    private volatile RecordingFiles recording;

    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    abstract JsonObject toJsonData(JsonSerializationContext context);
    abstract void fromJsonData(JsonObject jsonObject);

    /**
     * Maps the enum to its subclass; any value without its own case falls to the default branch,
     * which logs and returns the latest strategy. A null name throws NullPointerException at the
     * switch.
     */
    static BaseOverflowStrategy create(Context context, OverflowStrategy name) {
        switch (name) {
            case LATEST:
                return new LatestOverflowStrategy(context);
            case TIMELAPSE:
                return new TimelapseOverflowStrategy(context);
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(context);
            default:
                Diagnostics.log("Invalid overflow strategy given, using latest instead");
                return new LatestOverflowStrategy(context);
        }
    }

    abstract void applyRecorder(final FrameRecorder recorder);
    abstract void bindConfig(final Recording recording);

    boolean accepts(final boolean overflow) {
        // Unless explicitly checked, all strategies accept all frames
        return true;
    }

    /**
     * The base version only logs the strategy name, and the score change is dropped.
     */
    void registerScoreChange(int scoreChange) {
        Diagnostics.log("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getStrategyName());
    }

    int getRecordingScore() {
        Diagnostics.log("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", getStrategyName());
        return 0;
    }

    /**
     * Returns the attached files' list, or an immutable empty list when no recording has been set
     * yet.
     */
    List<File> getFrames() {
        if (recording == null) {
            return Collections.emptyList();
        } else {
            return recording.getFiles();
        }
    }

    abstract String getStrategyName();

    abstract int getFrameCount();

    /**
     * Gson adapter that holds an Android Context because every strategy it rebuilds is constructed
     * with one; the context is not read from the JSON.
     */
    static class Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {

        @Override
        public BaseOverflowStrategy deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            return parseStrategy(json, typeOfT, context);
        }

        private final Context context;

        public Serializer(final Context context) {
            this.context = context;
        }

        public JsonElement serialize(
                final BaseOverflowStrategy src, final Type type, final JsonSerializationContext context) {
            final JsonObject j = new JsonObject();
            // Output shape is an object with a name and a data member; parseStrategy reads the
            // same two keys back.
            j.addProperty("name", src.getStrategyName());
            j.add("data", src.toJsonData(context));
            return j;
        }

        public BaseOverflowStrategy parseStrategy(
                final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) {
            // A missing name key throws a NullPointerException at getAsString; a missing data key
            // passes null to fromJsonData.
            final JsonObject obj = jsonElement.getAsJsonObject();
            final String name = obj.get("name").getAsString();
            final JsonObject data = obj.getAsJsonObject("data");
            final BaseOverflowStrategy strategy;
            // Names are compared with the enum's toString, so getStrategyName must return that
            // same text for a round trip to pick the same subclass; any other name, including an
            // unknown one, yields the timelapse strategy.
            if (name.equals(OverflowStrategy.LATEST.toString())) {
                strategy = new LatestOverflowStrategy(this.context);
            } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
                strategy = new HighlightOverflowStrategy(this.context);
            } else {
                strategy = new TimelapseOverflowStrategy(this.context);
            }
            strategy.fromJsonData(data);
            return strategy;
        }

    }

    RecordingFiles getRecording() {
        return recording;
    }

    void setRecording(final RecordingFiles recording) {
        this.recording = recording;
    }

    /**
     * Two strategies are equal when they are the same runtime class with the same name; recording,
     * context and subclass data are not compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BaseOverflowStrategy that = (BaseOverflowStrategy) o;
        return getStrategyName().equals(that.getStrategyName());
    }

    /**
     * Transient keeps the Android Context out of Java serialization and out of Gson's default
     * field handling.
     */
    protected final transient Context context;
}
