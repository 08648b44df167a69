package co.garlador.garlador;

import java.io.File;
import java.util.List;

class HighlightFrameStore extends RecordingFiles {
    HighlightFrameStore(File dir) { }
    static HighlightFrameStore load(File dir) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void deleteFrame(int frameNumber) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setHighlightRange(int start, int end) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setWindowRange(int start, int end) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    List<File> getFrames() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
}
