package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Animated preview of PreviewData frames. A loader thread decodes the next frame into one of two
 * reused bitmaps while the main thread shows the current one. Frames pass between the threads
 * through pendingDrawable under frameLock.
 */
public class GifImageView extends ImageView implements Animatable {

    private final PreviewData previewData;
    private final Handler mainHandler;
    private final Runnable nextFrameTask = new NextFrameTask();
    private final Runnable showFrameTask = new ShowFrameTask();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong firstFrameTime = new AtomicLong();
    /**
     * Runs on its own looper thread; destroy must be called to quit it.
     */
    private final Handler loaderHandler = ThreadHandlers.create("GifImageViewFrameLoader");

    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private Bitmap bitmapBufferA;
    private Bitmap bitmapBufferB;
    /**
     * Flips after every decoded frame so the next decode targets the buffer that was not written
     * last, leaving the displayed bitmap intact.
     */
    private boolean useBufferA = true;

    private Drawable currentDrawable;
    private Drawable pendingDrawable;
    private final Object frameLock = new Object();
    private boolean wasRunning = false;

    public GifImageView(
            final Context context,
            final PreviewData previewData) {
        super(context);
        this.previewData = previewData;
        mainHandler = new Handler(context.getMainLooper());
        prepareFirstFrame();
    }

    /**
     * Schedules the first frame to be shown and starts the animation.
     */
    @Override
    public void start() {
        final long launchTime = System.nanoTime();
        try {
            // With no frames, start does nothing and running stays false.
            if (getNumberOfFrames() == 0) {
                Diagnostics.warn("No frames to show");
                return;
            }
            // Picked up once by ShowFrameTask to trace the time until the first frame is shown.
            firstFrameTime.set(launchTime);
            running.set(true);
            mainHandler.post(showFrameTask);
            Diagnostics.timing("GifImageView.start", launchTime);
        } catch (final RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Stops the animation
     */
    @Override
    public void stop() {
        final long launchTime = System.nanoTime();
        try {
            if (!running.get()) {
                return;
            }
            // scheduleNextFrame checks the flag and stops reposting, and the frame task already
            // queued is dropped, so a start before its delay runs one loop. A load already queued
            // may still decode one frame.
            running.set(false);
            mainHandler.removeCallbacks(showFrameTask);
            Diagnostics.timing("GifImageView.stop", launchTime);
        } catch (final RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (wasRunning) {
                start();
            }
        } else {
            // Remembered on focus loss so regaining focus resumes only a preview that was playing.
            wasRunning = running.get();
            stop();
        }
    }

    public int getNumberOfFrames() {
        return previewData.getNumberOfFrames();
    }

    /**
     * Stops all activity on this view and stops the frame loader thread.
     */
    public void destroy() {
        final long launchTime = System.nanoTime();
        try {
            stop();
            // Pending loads are dropped before the looper quits; after this no further frame can
            // be loaded.
            loaderHandler.removeCallbacksAndMessages(null);
            loaderHandler.getLooper().quitSafely();
            Diagnostics.timing("GifImageView.destroy", launchTime);
        } catch (final RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Shows the current frame, schedules the next one after the current frame's delay
     * and starts loading the following frame on the loader thread.
     */
    private void scheduleNextFrame() {
        if (!running.get()) {
            return;
        }

        if (currentDrawable != null) {
            setImageDrawable(currentDrawable);
        }

        // After the current frame's delay ShowFrameTask swaps in whatever the loader has decoded.
        // If nothing is ready, pendingDrawable is null and the image already shown stays.
        long millis = previewData.getCurrentFrame().delayMs;
        mainHandler.postDelayed(showFrameTask, millis);
        postToFrameLoader(nextFrameTask);
    }

    /**
     * Loads the next frame in an off-thread.
     */
    private void loadNextFrame() {
        final long startTime = System.nanoTime();
        try {
            // decodeOptions and the buffer flag are only touched on the loader thread.
            decodeOptions.inBitmap = useBufferA ? bitmapBufferA : bitmapBufferB;
            PreviewFrame frame = previewData.getNextFrame();
            // A null frame ends the animation.
            if (frame == null) {
                running.set(false);
                return;
            }
            BitmapCodec codec = BitmapCodecs.instance().getCodec();
            Bitmap result = codec.decode(frame.path, decodeOptions);
            // A frame that fails to decode is skipped and pendingDrawable keeps its previous
            // value.
            if (result == null) {
                Diagnostics.log("Unable to decode frame, skipping");
                Diagnostics.timing("GifImageView.loadFileBytesUnsuccessful", startTime);
                return;
            }
            useBufferA = !useBufferA;
            Drawable drawable = new BitmapDrawable(getContext().getResources(), result);
            synchronized (frameLock) {
                pendingDrawable = drawable;
            }
            Diagnostics.timing("GifImageView.loadFileBytes", startTime);
        } catch (final RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Store a flag indicating if the video should loop
     *
     * @param repeat Set to {@code true} if the video should repeat, false otherwise.
     */
    public void setRepeat(boolean repeat){
        previewData.setRepeat(repeat);
    }

    /**
     * Waits for the first decodable frame and displays it as soon as possible.
     * <p/>
     * Should always be called to prepare the first frame, otherwise the GifImageView will be empty.
     */
    private void prepareFirstFrame() {
        // Looks for a frame whose bounds decode to at least 1x1 pixel. Null frames count toward
        // the limit, so the loop ends once getNextFrame returns null after as many tries as there
        // are frames.
        postToFrameLoader(new Runnable() {
            @Override
            public void run() {
                int skipped = 0;
                BitmapFactory.Options decodeBounds = null;
                while (true) {
                    PreviewFrame frame = previewData.getNextFrame();
                    if (frame == null && skipped >= previewData.getNumberOfFrames()) {
                        break;
                    }

                    ++skipped;

                    if (frame == null) {
                        continue;
                    }

                    decodeBounds = decodeFrameBounds(frame);
                    if (decodeBounds.outHeight < 1 || decodeBounds.outWidth < 1) {
                        Diagnostics.log("Unable to decode frame from %s, ignoring", frame.path);
                        decodeBounds = null;
                    } else {
                        break;
                    }
                }

                if (decodeBounds != null) {
                    // showFirstFrame loads the next frame: step back so it is the one found here.
                    previewData.stepBack();
                    initBuffers(decodeBounds);
                    showFirstFrame();
                }
            }
        });
    }

    private void showFirstFrame() {
        loadNextFrame();

        // The loader thread waits up to 2 seconds for the main thread to take pendingDrawable
        // before decoding again, so the second frame does not replace the first before it is
        // shown. The wait result is not checked.
        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (frameLock) {
                        currentDrawable = pendingDrawable;
                        pendingDrawable = null;
                        latch.countDown();
                    }
                    setImageDrawable(currentDrawable);
                } catch (final RuntimeException e) {
                    Diagnostics.log(e);
                }
            }
        });
        // With a single frame there is nothing more to preload.
        if (getNumberOfFrames() > 1) {
            try {
                latch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Diagnostics.warn("Interrupted while waiting for first frame to be displayed");
                Thread.currentThread().interrupt();
                return;
            }
            loadNextFrame();
        }
    }

    void postToFrameLoader(final Runnable runnable) {
        loaderHandler.post(runnable);
    }

    /**
     * Creates two reusable bitmaps that frames are decoded into alternately.
     */
    private void initBuffers(BitmapFactory.Options decodeBounds) {
        // Buffers take the full bounds while decoding uses inSampleSize 2; e.g. a 640x480 frame
        // decodes to 320x240 inside a 640x480 buffer. RGB_565 uses 2 bytes per pixel instead of 4.
        bitmapBufferA = Bitmap.createBitmap(
                decodeBounds.outWidth, decodeBounds.outHeight, Bitmap.Config.RGB_565);
        bitmapBufferB = Bitmap.createBitmap(
                decodeBounds.outWidth, decodeBounds.outHeight, Bitmap.Config.RGB_565);
        decodeOptions.inBitmap = bitmapBufferA;
        decodeOptions.inSampleSize = 2;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    private static BitmapFactory.Options decodeFrameBounds(final PreviewFrame frame) {
        final long startTime = System.nanoTime();
        final BitmapFactory.Options result = new BitmapFactory.Options();
        // Reads only the image header for width and height, without allocating pixels.
        result.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(frame.path, result);
        Diagnostics.timing("GifImageView.getFrameDimensions", startTime);
        return result;
    }

    /**
     * Runnable to delegate the loading of the next frame to a different thread.
     */
    private class NextFrameTask implements Runnable {
        @Override
        public void run() {
            loadNextFrame();
        }
    }

    /**
     * Runnable that shows the loaded frame and schedules the next one.
     */
    private class ShowFrameTask implements Runnable {
        @Override
        public void run() {
            // getAndSet(-1) lets only the first run after start open a trace; later runs see -1.
            final long startTime = firstFrameTime.getAndSet(-1);
            try {
                if (startTime > 0) {
                    Diagnostics.beginSection("preview-first-frame");
                    Diagnostics.timing("preview-first-frame", startTime);
                }
                synchronized (frameLock) {
                    currentDrawable = pendingDrawable;
                    pendingDrawable = null;
                }

                // scheduleNextFrame reposts this task, which keeps the animation loop going.
                scheduleNextFrame();
            } catch (final RuntimeException e) {
                Diagnostics.log(e);
            } finally {
                if (startTime > 0) {
                    Diagnostics.endSection();
                }
            }
        }
    }
}
