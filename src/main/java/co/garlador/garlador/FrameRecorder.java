package co.garlador.garlador;

import java.io.File;

/**
 * A captured frame, written to a frame file when its recording's overflow strategy keeps it.
 */
abstract class FrameRecorder {
    final int width;
    final int height;

    FrameRecorder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** False when the file could not be written. */
    abstract boolean write(File file);
}
