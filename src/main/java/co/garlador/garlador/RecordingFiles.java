package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The frame files of a recording: one file per frame in the recording's directory, named by its
 * frame number. Frame numbers start at 0; "-1" is the last frame with its overlay (FrameOverlay).
 */
class RecordingFiles {
    private final File dir;

    RecordingFiles(File dir) {
        this.dir = dir;
    }

    File getDirectory() {
        return dir;
    }

    /** The frame files in frame order. */
    List<File> getFiles() {
        return getFiles(0, Integer.MAX_VALUE);
    }

    /** The frame files numbered start to end, in frame order. */
    List<File> getFiles(int start, int end) {
        TreeMap<Integer, File> frames = new TreeMap<Integer, File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                int frameNumber = Integer.parseInt(file.getName());
                if (frameNumber >= 0 && frameNumber >= start && frameNumber <= end) {
                    frames.put(frameNumber, file);
                }
            }
        }
        return new ArrayList<File>(frames.values());
    }

    void addFrame(FrameRecorder recorder, int frameNumber) {
        if (!recorder.write(new File(dir, String.valueOf(frameNumber)))) {
            Diagnostics.warn("Failed to write frame " + frameNumber);
        }
    }

    void deleteFrame(int frameNumber) {
        new File(dir, String.valueOf(frameNumber)).delete();
    }

    /** Deletes the frame files and their directory. */
    void delete() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
