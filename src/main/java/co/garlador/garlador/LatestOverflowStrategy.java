package co.garlador.garlador;

import android.content.Context;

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
    JsonObjectWrapper toJsonData(JsonSerializationContext context) {
        JsonObjectWrapper object = new JsonObjectWrapper();
        object.add("bufferDirectory", getRecording().getDirectory().getPath());
        object.add("maxFrames", maxFrames);
        object.add("frameNumber", frameNumber);
        return object;
    }

    @Override
    void fromJsonData(JsonObjectWrapper data) {
        setRecording(new RecordingFiles(new File(data.get("bufferDirectory").getAsString())));
        maxFrames = data.get("maxFrames").getAsInt();
        frameNumber = data.get("frameNumber").getAsInt();
    }

    @Override
    void applyRecorder(FrameRecorder recorder) {
        getRecording().addFrame(recorder, frameNumber);
        if (frameNumber >= maxFrames) {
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
    int getStrategyId() {
        return Math.min(frameNumber, maxFrames);
    }
}
