package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/**
 * Looper threads, the SDK's directories and its clock.
 */
final class ThreadHandlers {
    private ThreadHandlers() {
    }

    /** A Handler on a new looper thread; quit its looper when done. */
    static Handler create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** The SDK's directory under the app's files dir. */
    static File getGarladorDirectory(Context context) {
        return FileUtils.mkdirs(new File(context.getFilesDir(), "garlador"));
    }

    /**
     * A new directory for the frames of a recording with the given id: each recording has its own,
     * so a completed one that is kept keeps its frames when a new one with its id starts.
     */
    static File getBufferDirectory(Context context, String recordingId) {
        return FileUtils.mkdirs(new File(FileUtils.getRecordingsDir(context),
                "frames-" + Uri.encode(recordingId) + "-" + UUID.randomUUID()));
    }

    /**
     * A file named baseFileName plus extension in the given directory under the app's cache dir;
     * a temporary one gets a unique name. Null when it can't be made.
     */
    static File resolveFile(Context context, String directory, String baseFileName, String extension, boolean temp) {
        File dir = FileUtils.mkdirs(new File(new File(context.getCacheDir(), "garlador"), directory));
        try {
            return temp ? File.createTempFile(baseFileName + "-", extension, dir)
                    : new File(dir, baseFileName + (extension == null ? "" : extension));
        } catch (IOException e) {
            Diagnostics.log(e);
            return null;
        }
    }

    /** Whether the text is a Garlador link. */
    static boolean isValidLink(String link) {
        return link != null && FileUtils.isGarladorUri(Uri.parse(link));
    }

    /** The API's time: this device's clock with the offset the API gave. */
    static Date now() {
        return new Date(System.currentTimeMillis() + ClockOffset.get());
    }
}
