package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * The frame files of a highlight recording. Its frames are those of the highlight, or those of the
 * sliding window while no frame is in the highlight (every window scored below 0).
 */
class HighlightFrameStore extends RecordingFiles {
    private int highlightStart = -1;
    private int highlightEnd = -1;
    private int windowStart = 0;
    private int windowEnd = 0;

    HighlightFrameStore(File dir) {
        super(dir);
    }

    /** The frames stay on disk; their ranges come back with the strategy's state. */
    static HighlightFrameStore load(File dir) {
        return new HighlightFrameStore(dir);
    }

    void setHighlightRange(int start, int end) {
        highlightStart = start;
        highlightEnd = end;
    }

    void setWindowRange(int start, int end) {
        windowStart = start;
        windowEnd = end;
    }

    List<File> getFrames() {
        List<File> frames = getFiles(highlightStart, highlightEnd);
        return frames.isEmpty() ? getFiles(windowStart, windowEnd) : frames;
    }
}
