/*
 * Keeps the newest frames of a recording on disk through RecordingFiles, numbering frames from 0
 * in arrival order with frameNumber counting every frame ever added. bindConfig starts a new
 * recording in its buffer directory, and fromJsonData restores the directory, limit and counter
 * that toJsonData wrote; one of them must run before applyRecorder.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;

/**
 * Overflow strategy that keeps the newest maxFrames frames: each frame past maxFrames deletes the
 * oldest one.
 */
class LatestOverflowStrategy extends BaseOverflowStrategy {
    private int maxFrames;
    private int frameNumber;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    JsonObject toJsonData(JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("bufferDirectory", getRecording().getDirectory().getPath());
        object.addProperty("maxFrames", maxFrames);
        object.addProperty("frameNumber", frameNumber);
        return object;
    }

    @Override
    void fromJsonData(JsonObject data) {
        setRecording(new RecordingFiles(new File(data.get("bufferDirectory").getAsString())));
        maxFrames = data.get("maxFrames").getAsInt();
        frameNumber = data.get("frameNumber").getAsInt();
    }

    @Override
    void applyRecorder(FrameRecorder recorder) {
        getRecording().addFrame(recorder, frameNumber);
        if (frameNumber >= maxFrames) {
            // The frame maxFrames back is deleted, e.g. maxFrames 3 and frameNumber 3: frame 3 is
            // written, frame 0 deleted, leaving frames 1 to 3.
            getRecording().deleteFrame(frameNumber - maxFrames);
        }
        frameNumber++;
    }

    @Override
    void bindConfig(Recording recording) {
        setRecording(new RecordingFiles(ThreadHandlers.getBufferDirectory(context, recording.getIdentifier())));
        maxFrames = recording.getMaxFrames();
        frameNumber = 0;
    }

    @Override
    String getStrategyName() {
        return OverflowStrategy.LATEST.toString();
    }

    /** The number of frames the recording holds. */
    @Override
    int getFrameCount() {
        // frameNumber counts every frame added, deleted ones too, so the limit caps it.
        return Math.min(frameNumber, maxFrames);
    }
}
