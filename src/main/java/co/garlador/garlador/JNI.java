/*
 * Routes screen capture, GIF encoding, frame saving and render-thread signals from the rest of the
 * SDK to the native library. All calls go through one static bridge that is chosen once, when the
 * class loads. The static initializer loads the library and installs the real bridge. If that
 * throws any Exception or Error, it logs the failure and installs a bridge whose methods do
 * nothing and return false, null or a zero-filled size, so callers such as
 * Garlador.initRenderThread keep running without native support. Each static wrapper passes its
 * arguments unchanged to the bridge, and the real bridge passes them to the matching private
 * native method.
 */
package co.garlador.garlador;

class JNI {
    /**
     * Written in the finally block below, so the final field receives whichever bridge the try or
     * catch produced, and it is not reassigned afterwards.
     */
    private static final NativeBridge bridge;
    static {
        NativeBridge innerBridge = null;
        try {
            // The library is loaded before the real bridge is built, so a missing or broken
            // library lands in the catch. UnsatisfiedLinkError is an Error, not an Exception,
            // which is why the catch names both.
            System.loadLibrary("garlador");
            innerBridge = new NativeBridge();
        } catch (Exception | Error e) {
            // The failure is logged after the fallback is assigned. If logging itself throws, the
            // finally block still stores the no-op bridge before the error leaves the initializer.
            innerBridge = new NoOpNativeBridge();
            Diagnostics.log(e);
        } finally {
            // Runs on every path out of the try, so the final field is always assigned exactly
            // once.
            bridge = innerBridge;
        }
    }

    /**
     * The native entry points are private. Other classes reach them only through the static
     * wrappers and the bridge, which lets the no-op bridge replace every one of them at once.
     */
    @SuppressWarnings("SameParameterValue")
    private static native void native_initializeGif(int width, int height, String path, int id);

    @SuppressWarnings("SameParameterValue")
    private static native void native_analyzeGifFrame(byte[] buffer);

    @SuppressWarnings("SameParameterValue")
    private static native void native_addGifFrame(byte[] buffer, int size);

    private static native boolean native_persistGif();

    private static native boolean native_saveFrame(byte[] buffer, String path, int colorTable);

    @SuppressWarnings("SameParameterValue")
    private static native boolean native_saveFrameFlip(byte[] buffer, String path, int colorTable, boolean isTransparent);

    private static native void native_signalCaptureSemaphore();

    @SuppressWarnings("SameParameterValue")
    private static native void native_setRenderThreadInitMethod(Object bindingsObject, String method);

    private static native void native_initBackgroundCaptureThread();

    private static native void native_resetCaptureBuffers();

    @SuppressWarnings("SameParameterValue")
    private static native void native_setUnscaledDimensions(int width, int height);

    private static native void native_initializeScreenCapture(double scale);

    private static native byte[] native_readFrame(byte[] buffer);

    private static native int[] native_getSize();

    private static native void native_initCapture(double scale, String shaderDirPath);

    private static native void native_initRenderThread();

    private static native void native_notifyRenderComplete();

    private static native void native_setDebugLogger();

    @SuppressWarnings("SameParameterValue")
    private static native void native_setDebug(boolean isDebug);

    /**
     * This and the following wrappers forward to the installed bridge. Under the no-op bridge they
     * have no effect and return the defaults defined in NoOpNativeBridge.
     */
    static void initGifEncoder(int width, int height, String path, int id) {
        bridge.initGifEncoder(width, height, path, id);
    }

    static void analyzeFrame(byte[] buffer) {
        bridge.analyzeFrame(buffer);
    }

    static void addFrame(byte[] buffer, int size) {
        bridge.addFrame(buffer, size);
    }

    /**
     * A false result can come either from the native call or from the no-op bridge, so callers
     * cannot tell a failed persist from a missing library.
     */
    static boolean persistGif() {
        return bridge.persistGif();
    }

    static boolean saveFrame(byte[] buffer, String path, int colorTable) {
        return bridge.saveFrame(buffer, path, colorTable);
    }

    static boolean saveFrameFlip(byte[] buffer, String path, int colorTable, boolean isTransparent) {
        return bridge.saveFrameFlip(buffer, path, colorTable, isTransparent);
    }

    static void signalCaptureSemaphore() {
        bridge.signalCaptureSemaphore();
    }

    static void setRenderThreadInitMethod(Object bindingsObject, String method) {
        bridge.setRenderThreadInitMethod(bindingsObject, method);
    }

    static void initBackgroundCaptureThread() {
        bridge.initBackgroundCaptureThread();
    }

    static void resetCaptureBuffers() {
        bridge.resetCaptureBuffers();
    }

    static void initScreenCapture(double scale) {
        bridge.initScreenCapture(scale);
    }

    static void setUnscaledDimensions(int width, int height) {
        bridge.setUnscaledDimensions(width, height);
    }

    /**
     * May return null when the no-op bridge is installed, so callers must handle a null frame.
     */
    static byte[] readFrame(byte[] incoming) {
        return bridge.readFrame(incoming);
    }

    /**
     * Under the no-op bridge this yields a two-element array of zeros.
     */
    static int[] getSize() {
        return bridge.getSize();
    }

    static void initCapture(double scale, String shaderDirPath) {
        bridge.initCapture(scale, shaderDirPath);
    }

    static void initRenderThread() {
        bridge.initRenderThread();
    }

    static void notifyRenderComplete() {
        bridge.notifyRenderComplete();
    }

    static void setDebugLogger() {
        bridge.setDebugLogger();
    }

    static void setDebug(boolean isDebug) {
        bridge.setDebug(isDebug);
    }

    /**
     * Unlike the other wrappers, this one bypasses the bridge and writes straight to Diagnostics,
     * so it behaves the same whether or not the library loaded.
     */
    static void log(String message) {
        Diagnostics.log(message);
    }

    /**
     * Stands in for the real bridge after a load failure. Every bridge method is overridden, so
     * none of them can reach a native method that was never linked.
     */
    private static class NoOpNativeBridge extends NativeBridge {
        @Override
        void initScreenCapture(double scale) { }
        @Override
        void initCapture(double scale, String shaderDirPath) { }
        @Override
        void setUnscaledDimensions(int width, int height) { }
        @Override
        void initGifEncoder(int width, int height, String path, int id) { }
        @Override
        void setRenderThreadInitMethod(Object bindingsObject, String method) { }
        @Override
        void setDebug(boolean isDebug) { }
        @Override
        void analyzeFrame(byte[] buffer) { }
        @Override
        void addFrame(byte[] buffer, int size) { }
        @Override
        boolean persistGif() { return false; }
        @Override
        boolean saveFrame(byte[] buffer, String path, int colorTable) { return false; }
        @Override
        boolean saveFrameFlip(byte[] buffer, String path, int colorTable, boolean isTransparent) { return false; }
        @Override
        void signalCaptureSemaphore() { }
        @Override
        byte[] readFrame(byte[] incoming) { return null; }
        @Override
        void notifyRenderComplete() { }
        @Override
        void setDebugLogger() { }
        @Override
        void initBackgroundCaptureThread() { }
        @Override
        void resetCaptureBuffers() { }
        /**
         * A new array is allocated on each call, so a caller that writes into the returned size
         * cannot change what later calls see.
         */
        @Override
        int[] getSize() { return new int[2]; }
        @Override
        void initRenderThread() { }
    }

    /**
     * The bridge used when the library loads. Its methods are package-private and non-final so
     * that NoOpNativeBridge can override each one.
     */
    private static class NativeBridge {
        void initScreenCapture(double scale) {
            native_initializeScreenCapture(scale);
        }

        void initGifEncoder(int width, int height, String path, int id) {
            native_initializeGif(width, height, path, id);
        }

        void analyzeFrame(byte[] buffer) {
            native_analyzeGifFrame(buffer);
        }

        void addFrame(byte[] buffer, int size) {
            native_addGifFrame(buffer, size);
        }

        boolean persistGif() {
            return native_persistGif();
        }

        boolean saveFrame(byte[] buffer, String path, int colorTable) {
            return native_saveFrame(buffer, path, colorTable);
        }

        boolean saveFrameFlip(byte[] buffer, String path, int colorTable, boolean isTransparent) {
            return native_saveFrameFlip(buffer, path, colorTable, isTransparent);
        }

        void signalCaptureSemaphore() {
            native_signalCaptureSemaphore();
        }

        void setRenderThreadInitMethod(Object bindingsObject, String method) {
            native_setRenderThreadInitMethod(bindingsObject, method);
        }

        void initBackgroundCaptureThread() {
            native_initBackgroundCaptureThread();
        }

        void resetCaptureBuffers() {
            native_resetCaptureBuffers();
        }

        void setUnscaledDimensions(int width, int height) {
            native_setUnscaledDimensions(width, height);
        }

        byte[] readFrame(byte[] incoming) {
            return native_readFrame(incoming);
        }

        int[] getSize() {
            return native_getSize();
        }

        void initCapture(double scale, String shaderDirPath) {
            native_initCapture(scale, shaderDirPath);
        }

        void initRenderThread() {
            native_initRenderThread();
        }

        void notifyRenderComplete() {
            native_notifyRenderComplete();
        }

        void setDebugLogger() {
            native_setDebugLogger();
        }

        void setDebug(boolean isDebug) {
            native_setDebug(isDebug);
        }
    }
}
