package co.garlador.garlador;

import java.io.File;
import java.util.List;

class RecordingFiles {
    List<File> getFiles() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void addFrame(FrameRecorder recorder, int frameNumber) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
}
