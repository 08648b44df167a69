package co.garlador.garlador;

import android.view.View;

import java.io.File;

/**
 * Reads the game's GL surface through the native library, which keeps the last frame the render
 * thread drew (Garlador.initRenderThread, notifyRenderComplete) scaled by the capture's scale. The
 * library saves a frame flipped, as GL rows run bottom up, to a file BitmapCodec reads.
 */
class OpenGLScreenCapture extends FrameCapture {
    private final int version;
    private volatile boolean initialized = false;

    OpenGLScreenCapture(int version, double scale) {
        super(scale);
        this.version = version;
    }

    @Override
    FrameRecorder capture(View view, Recording recording) {
        if (!initialized) {
            // The library keeps the shaders of this GLES version in this directory.
            File shaderDir = FileUtils.mkdirs(
                    new File(ThreadHandlers.getGarladorDirectory(view.getContext()), "gles" + version));
            JNI.initCapture(scale, shaderDir.getPath());
            initialized = true;
        }
        // The surface's full size; the library scales it.
        JNI.setUnscaledDimensions(view.getWidth(), view.getHeight());
        // No buffer is handed in, so each frame gets an array of its own until it is written.
        final byte[] frame = JNI.readFrame(null);
        int[] size = JNI.getSize();
        if (frame == null || size[0] < 1 || size[1] < 1) {
            Diagnostics.log("No GL frame to capture yet");
            return null;
        }
        return new FrameRecorder(size[0], size[1]) {
            @Override
            boolean write(File file) {
                return JNI.saveFrameFlip(frame, file.getPath(), GifColorTableHolder.colorTable.ordinal(), false);
            }
        };
    }

    @Override
    void reset() {
        // The surface may be new after the app was in the background: capture sets up again.
        if (initialized) {
            JNI.resetCaptureBuffers();
            initialized = false;
        }
    }
}
