/*
 * Keeps the best-scoring run of at most maxFrames consecutive frames of a recording and deletes
 * frames that fall out of both that run and the live window. Each applyRecorder call records the
 * frame, moves the window past its oldest frame once it is full, updates a decaying intensity, and
 * may promote the window to highlight. Score changes reported through registerScoreChange between
 * two frames are credited to the next recorded frame. The whole state is written to and read back
 * from JSON under matching keys, and getFrames passes the final highlight and window ranges to the
 * frame store.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Overflow strategy that keeps a single highlight.
 * A sliding window of at most maxFrames frames collects the scores of its frames. When the
 * window scores higher than the current highlight, it becomes the new highlight. Frames that
 * leave the window and are not part of the highlight are deleted.
 */
class HighlightOverflowStrategy extends BaseOverflowStrategy {

    private int maxFrames; // Max frame count for the highlight
    /**
     * Transient, like bufferDir, so default serialization skips it; toJsonData and fromJsonData
     * store both paths by hand instead.
     */
    transient File garladorDir;
    transient File bufferDir;  // Directory holding the recorded frames
    private int framesAfterPeak;  // Frames without a new intensity peak before the highlight is updated
    /**
     * Inclusive frame range and summed score of the best window so far; bindConfig starts it at
     * -1..-1 with score 0 so no real frame lies inside it.
     */
    private HighlightRange currentHighlight;
    /**
     * Inclusive range and score of the last maxFrames frames; its score always equals the sum of
     * frameScores.
     */
    private HighlightRange currentWindow;
    /**
     * Score gathered since the last recorded frame; atomic so registerScoreChange calls from other
     * threads are not lost when recordFrame reads and resets it.
     */
    private AtomicInteger frameScore;
    /**
     * Per-frame scores of the window in order, oldest first; slideWindow keeps its size at most
     * maxFrames.
     */
    private LinkedList<Integer> frameScores;
    private double maxIntensity;
    /**
     * Consecutive frames whose intensity stayed below maxIntensity; reset to 0 on each new peak.
     */
    private int boringFrameNumber;
    /**
     * Zero-based index of the next frame to record, which also counts the frames recorded so far.
     */
    private int frameNumber;

    protected HighlightOverflowStrategy(Context context) {
        super(context);
        garladorDir = ThreadHandlers.getGarladorDirectory(context);
    }

    @Override
    public void bindConfig(Recording recording) {
        // Resets the whole state for a new recording, so it must run before any frame is applied.
        bufferDir = ThreadHandlers.getBufferDirectory(this.context, recording.getIdentifier());
        this.setRecording(new HighlightFrameStore(bufferDir));
        this.maxFrames = recording.getMaxFrames();
        initFramesAfterPeak(recording);
        this.currentHighlight = new HighlightRange(-1, -1, 0);
        this.currentWindow = new HighlightRange(0, 0, 0);
        this.frameScore = new AtomicInteger(0);
        this.frameScores = new LinkedList<Integer>();
        this.maxIntensity = 0;
        this.boringFrameNumber = 0;
        this.frameNumber = 0;
    }

    private void initFramesAfterPeak(Recording recording) {
        // Turns the peak fraction into a frame count clamped to 1..maxFrames; e.g. peak 0.25 with
        // maxFrames 40 gives 10 frames to the peak and 30 frames after it.
        int framesToPeak = (int) Math.ceil(recording.getPeakLocation() * maxFrames);
        if (framesToPeak > maxFrames) {
            framesToPeak = maxFrames;
        } else if (framesToPeak <= 0) {
            framesToPeak = 1;
        }
        framesAfterPeak = maxFrames - framesToPeak;
    }

    @Override
    public String getStrategyName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }

    @Override
    public JsonObject toJsonData(JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("bufferDirectory", bufferDir.getPath());
        object.addProperty("garladorDirectory", garladorDir.getPath());
        object.addProperty("maxFrames", maxFrames);
        object.addProperty("framesAfterPeak", framesAfterPeak);
        object.addProperty("curHighlightStart", currentHighlight.start);
        object.addProperty("curHighlightEnd", currentHighlight.end);
        object.addProperty("curHighlightScore", currentHighlight.score);
        object.addProperty("curWindowStart", currentWindow.start);
        object.addProperty("curWindowEnd", currentWindow.end);
        object.addProperty("curWindowScore", currentWindow.score);
        object.addProperty("frameScore", frameScore);
        object.add("frameScores", context.serialize(frameScores));
        object.addProperty("maxIntensity", maxIntensity);
        object.addProperty("frameNumber", frameNumber);
        object.addProperty("boringFrameNumber", boringFrameNumber);
        return object;
    }

    @Override
    public void fromJsonData(JsonObject data) {
        // Reads back every key written by toJsonData; a missing key makes data.get return null and
        // the call fails.
        garladorDir = new File(data.get("garladorDirectory").getAsString());
        bufferDir = new File(data.get("bufferDirectory").getAsString());
        HighlightFrameStore recording = HighlightFrameStore.load(bufferDir);
        this.setRecording(recording);
        maxFrames = data.get("maxFrames").getAsInt();
        framesAfterPeak = data.get("framesAfterPeak").getAsInt();
        int curHighlightStart = data.get("curHighlightStart").getAsInt();
        int curHighlightEnd = data.get("curHighlightEnd").getAsInt();
        int curHighlightScore = data.get("curHighlightScore").getAsInt();
        currentHighlight = new HighlightRange(curHighlightStart, curHighlightEnd, curHighlightScore);
        int curWindowStart = data.get("curWindowStart").getAsInt();
        int curWindowEnd = data.get("curWindowEnd").getAsInt();
        int curWindowScore = data.get("curWindowScore").getAsInt();
        currentWindow = new HighlightRange(curWindowStart, curWindowEnd, curWindowScore);
        frameNumber = data.get("frameNumber").getAsInt();
        maxIntensity = data.get("maxIntensity").getAsDouble();
        boringFrameNumber = data.get("boringFrameNumber").getAsInt();
        frameScore = new AtomicInteger(data.get("frameScore").getAsInt());
        frameScores = new LinkedList<Integer>();
        JsonElement jsonFrameScores = data.get("frameScores");
        if (jsonFrameScores instanceof JsonArray) {
            for (JsonElement element : jsonFrameScores.getAsJsonArray()) {
                frameScores.add(element.getAsInt());
            }
        } else {
            // Older data stored the scores as a string like "[1, 2, 3]"
            String framesStr = jsonFrameScores.getAsString();
            // Brackets, commas and spaces are all delimiters, so only the numbers remain as
            // tokens.
            StringTokenizer tokenizer = new StringTokenizer(framesStr, "[, ]");
            while (tokenizer.hasMoreTokens()) {
                String scoreStr = tokenizer.nextToken();
                Integer score = Integer.valueOf(scoreStr);
                frameScores.add(score);
            }
        }
    }

    @Override
    public List<File> getFrames() {
        // With no frames recorded there is no window to compare, so nothing is asked of the store.
        if (frameNumber == 0) {
            return new ArrayList<File>();
        }
        // Gives the running window a last chance to beat the highlight; this can delete frames, so
        // calling getFrames changes state.
        updateHighlight();
        HighlightFrameStore recording = (HighlightFrameStore) getRecording();
        recording.setHighlightRange(currentHighlight.start, currentHighlight.end);
        recording.setWindowRange(currentWindow.start, currentWindow.end);
        return recording.getFrames();
    }

    @Override
    public int getFrameCount() {
        // The window never holds more than maxFrames frames, so the count is capped there.
        return Math.min(frameNumber, maxFrames);
    }

    @Override
    public void applyRecorder(FrameRecorder recorder) {
        // Order matters: recordFrame sets the window end to this frame, slideWindow uses that end
        // to find the frame leaving, and updateIntensity needs the new score in the list.
        recordFrame(recorder);
        slideWindow();
        updateIntensity();
        // Fires once per quiet streak, when exactly framesAfterPeak frames have passed since the
        // last peak; if framesAfterPeak is 0 it fires on every new peak.
        if (boringFrameNumber == framesAfterPeak) {
            updateHighlight();
        }
        // Incremented last so the steps above all use this frame's index.
        frameNumber++;
    }

    private void slideWindow() {
        // The frame that just left the window; with maxFrames 10 and frame 12 just recorded this
        // is frame 2.
        int end = currentWindow.end - maxFrames;
        // Frames still inside the highlight are kept so the highlight stays whole.
        if (isOutsideHighlight(end)) {
            ((HighlightFrameStore) getRecording()).deleteFrame(end);
        }
        // Only once the window is over-full, for example at frame 10 with maxFrames 10, is the
        // oldest score dropped and the start moved on, here to frame 1.
        if (frameNumber >= maxFrames) {
            int score = frameScores.remove(0);
            currentWindow.start = end + 1;
            currentWindow.score -= score;
        }
    }

    private boolean isOutsideHighlight(int end) {
        // A negative index means the window had not yet filled, so there is no frame to delete.
        if (end < 0) {
            return false;
        }
        return end < currentHighlight.start || end > currentHighlight.end;
    }

    private void recordFrame(FrameRecorder recorder) {
        // Swaps the accumulated score for zero in one atomic step, so changes landing after this
        // go to the next frame.
        int newScore = frameScore.getAndSet(0);
        frameScores.add(newScore);
        currentWindow.end = frameNumber;
        currentWindow.score += newScore;
        getRecording().addFrame(recorder, frameNumber);
    }

    private void updateIntensity() {
        double intensity = computeIntensity();
        // Ties count as a new peak and also reset the quiet streak.
        if (intensity >= maxIntensity) {
            maxIntensity = intensity;
            boringFrameNumber = 0;
        } else {
            boringFrameNumber++;
        }
    }

    // Sum of the frame scores, older frames weighted down by powers of 0.9
    private double computeIntensity() {
        // Runs only after recordFrame has appended a score, so the list is never empty here; e.g.
        // scores 2, 4, 5 give 2×0.9³ + 4×0.9² + 5 = 1.458 + 3.24 + 5 = 9.698.
        double total = 0;
        for (int i = 0; i < frameScores.size() - 1; i++) {
            int frameScore = frameScores.get(i);
            double power = Math.pow(0.9, frameScores.size() - i);
            total += frameScore * power;
        }
        total += frameScores.get(frameScores.size() - 1);
        return total;
    }

    private void updateHighlight() {
        // On a tie the window wins only if it starts after the highlight ends, so a later separate
        // run replaces an equal earlier one.
        if ((currentWindow.score > currentHighlight.score)
                || (currentWindow.score == currentHighlight.score && currentWindow.start > currentHighlight.end)) {
            deleteCurrentHighlight();
            promoteWindowToHighlight();
        }
    }

    private void deleteCurrentHighlight() {
        // Frames shared with the window are not deleted because they still belong to the new
        // highlight.
        int highlightEnd = Math.min(currentHighlight.end, currentWindow.start - 1);
        Diagnostics.log("Deleting existing highlight from %d to %d", currentHighlight.start, highlightEnd);
        for (int i = currentHighlight.start; i <= highlightEnd; i++) {
            ((HighlightFrameStore) getRecording()).deleteFrame(i);
        }
    }

    private void promoteWindowToHighlight() {
        Diagnostics.log("Setting highlight from %d to %d with score %d", currentWindow.start, currentWindow.end, currentWindow.score);
        // Copies the values rather than the object, since currentWindow keeps changing in place.
        currentHighlight.end = currentWindow.end;
        currentHighlight.start = currentWindow.start;
        currentHighlight.score = currentWindow.score;
    }

    @Override
    public void registerScoreChange(int diff) {
        // Adds to the score of the frame being recorded; negative diffs lower it.
        frameScore.getAndAdd(diff);
    }

    @Override
    int getRecordingScore() {
        // The window may already outscore the highlight before the next updateHighlight promotes
        // it.
        return Math.max(currentHighlight.score, currentWindow.score);
    }

    /**
     * Mutable and changed in place by the methods above.
     */
    private static class HighlightRange {
        private int start;
        private int end;
        private int score;

        public HighlightRange(int start, int end, int score) {
            this.start = start;
            this.end = end;
            this.score = score;
        }
    }
}
