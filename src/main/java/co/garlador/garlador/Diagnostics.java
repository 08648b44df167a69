package co.garlador.garlador;

import android.os.Trace;
import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log: Android's Log under the tag "Garlador". Debug lines, timings and values are written
 * only after setDebug(true); warnings and exceptions always. Sections are android.os.Trace sections.
 */
final class Diagnostics {
    private static final String TAG = "Garlador";
    private static volatile boolean debug = false;
    private static volatile String packageName;
    private static volatile CoreClient coreClient;

    private Diagnostics() {
    }

    static void setPackageName(String name) {
        packageName = name;
    }

    static void init() {
        log("Diagnostics started for %s", packageName);
    }

    /** Debug data goes to the API through this client. */
    static void register(CoreClient client) {
        coreClient = client;
    }

    static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    static void submitDebugData(String debugData) {
        CoreClient client = coreClient;
        if (client == null) {
            warn("Garlador is not started, debug data dropped");
            return;
        }
        client.submitDebugData(debugData);
    }

    static void log(String format, Object... args) {
        if (debug) {
            Log.d(TAG, args.length == 0 ? format : String.format(Locale.ENGLISH, format, args));
        }
    }

    static void log(Throwable e) {
        Log.w(TAG, e);
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }

    static void logValue(String name, Object value) {
        log("%s=%s", name, value);
    }

    /** Logs the milliseconds elapsed since startNanos, a System.nanoTime() value. */
    static void timing(String name, long startNanos) {
        log("%s took %d ms", name, (System.nanoTime() - startNanos) / 1000000);
    }

    static String traceOf(Throwable e) {
        return Log.getStackTraceString(e);
    }

    static void beginSection(String name) {
        Trace.beginSection(name);
    }

    static void endSection() {
        Trace.endSection();
    }
}
