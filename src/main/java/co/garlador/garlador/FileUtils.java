package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

import co.garlador.megacoolunity.R;

import java.io.File;

/**
 * The SDK's file housekeeping and its link check.
 */
final class FileUtils {
    /** Files left this long in a cleaned directory are deleted. */
    static final long MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private FileUtils() {
    }

    static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }

    static File getRecordingsDir(Context context) {
        return mkdirs(new File(ThreadHandlers.getGarladorDirectory(context), "recordings"));
    }

    static File getSharesDir(Context context) {
        return mkdirs(new File(context.getCacheDir(), "garlador/shares"));
    }

    static void ensureCacheDirs(Context context) {
        getSharesDir(context);
    }

    /** Deletes the files under dir that were last changed more than MAX_AGE_MILLIS ago. */
    static void deleteOld(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - MAX_AGE_MILLIS;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteOld(file);
            }
            if (file.lastModified() < oldest && file.delete()) {
                Diagnostics.log("Deleted old file %s", file);
            }
        }
    }

    /** The value of a per-thread slot: the API that asked for it. */
    static String newSlot(String src) {
        return src;
    }

    /** A link on the app's scheme, or an https link on the link domain. */
    static boolean isGarladorUri(Uri uri) {
        Context context = appContext();
        String scheme = uri.getScheme();
        if (context == null || scheme == null) {
            return false;
        }
        return scheme.equals(context.getString(R.string.garlador_app_scheme))
                || (scheme.equals("https") && context.getString(R.string.garlador_link_domain).equals(uri.getHost()));
    }

    /** The application, also before Garlador has started. */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            Diagnostics.log(e);
            return null;
        }
    }
}
