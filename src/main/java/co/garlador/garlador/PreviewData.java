package co.garlador.garlador;

import java.util.List;

/**
 * The frames of a preview, in order, read one after another; after the last one, getNextFrame
 * starts over when repeat is set and gives null otherwise.
 */
public class PreviewData {
    private final List<PreviewFrame> frames;
    private int next = 0;
    private PreviewFrame current;
    private volatile boolean repeat = false;

    PreviewData(List<PreviewFrame> frames) {
        this.frames = frames;
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    List<PreviewFrame> getFrames() {
        return frames;
    }

    synchronized PreviewFrame getCurrentFrame() {
        return current;
    }

    synchronized PreviewFrame getNextFrame() {
        if (next >= frames.size()) {
            if (!repeat || frames.isEmpty()) {
                return null;
            }
            next = 0;
        }
        current = frames.get(next++);
        return current;
    }

    /** The next getNextFrame gives the current frame again. */
    synchronized void stepBack() {
        if (next > 0) {
            next--;
        }
    }

    void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
