package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.List;

/**
 * Overflow strategy that keeps at most maxFrames frames spread over the whole recording. When the
 * recording is full it drops every other frame it holds, and from then on takes one new frame in
 * twice as many as before.
 */
class TimelapseOverflowStrategy extends BaseOverflowStrategy {
    private int frameNumber;    // Number of the next frame file
    private int offered;        // Frames offered to accepts so far
    private int interval = 1;   // One offered frame in this many is taken

    TimelapseOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    JsonObject toJsonData(JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("bufferDirectory", getRecording().getDirectory().getPath());
        object.addProperty("frameNumber", frameNumber);
        object.addProperty("offered", offered);
        object.addProperty("interval", interval);
        return object;
    }

    @Override
    void fromJsonData(JsonObject data) {
        setRecording(new RecordingFiles(new File(data.get("bufferDirectory").getAsString())));
        frameNumber = data.get("frameNumber").getAsInt();
        offered = data.get("offered").getAsInt();
        interval = data.get("interval").getAsInt();
    }

    @Override
    boolean accepts(boolean overflow) {
        // Offered frame n is taken when n is a multiple of the interval, so the frames kept stay
        // evenly spaced: with maxFrames 4, frames 0 to 8 leave 0, 4 and 8.
        int n = offered++;
        if (n % interval != 0) {
            return false;
        }
        if (overflow) {
            List<File> frames = getFrames();
            for (int i = 1; i < frames.size(); i += 2) {
                frames.get(i).delete();
            }
            interval *= 2;
        }
        return n % interval == 0;
    }

    @Override
    void applyRecorder(FrameRecorder recorder) {
        getRecording().addFrame(recorder, frameNumber++);
    }

    @Override
    void bindConfig(Recording recording) {
        setRecording(new RecordingFiles(ThreadHandlers.getBufferDirectory(context, recording.getIdentifier())));
        frameNumber = 0;
        offered = 0;
        interval = 1;
    }

    @Override
    String getStrategyName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }

    /** The number of frames the recording holds. */
    @Override
    int getFrameCount() {
        return getFrames().size();
    }
}
