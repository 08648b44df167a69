/*
 * Stands in for libgarlador, the native side of co.garlador.garlador.JNI.
 *
 * The GIF calls encode for real with giflib: the palette comes from the analysed frames
 * (GifColorTable.ANALYZED, 0) or is one fixed 3-3-2 RGB table (FIXED, 1), and each frame is
 * written with its delay. The GL capture calls stand in for the renderer, which does not run
 * here: they keep the sizes they are given, read blank frames of the capture's size and save a
 * frame as a one-frame GIF with the given table. Frames are RGBA, 4 bytes a pixel, row after row.
 * One GIF is encoded at a time through initializeGif .. persistGif.
 */
#include <jni.h>
#include <gif_lib.h>
#include <stdlib.h>
#include <string.h>

#define ANALYZED 0
/* Pixels sampled from each analysed frame, at most. */
#define SAMPLES_PER_FRAME 16384

/* A GIF being written: its file, size, palette and the samples of the analysed frames. */
typedef struct {
    GifFileType *gif;
    int width, height, table, frames, failed, paletteSize;
    ColorMapObject *map;
    GifByteType *sampleR, *sampleG, *sampleB;
    size_t sampleCount, sampleCapacity;
    /* Palette index of each 15-bit RGB colour; -1 until looked up. */
    int colorIndex[32768];
} Encoder;

/* The encoder of the JNI calls initializeGif .. persistGif. */
static Encoder encoder;

static int captureWidth, captureHeight;
static double captureScale = 1.0;
static jobject renderBindings;
static char renderMethod[256];

static void encoderFree(Encoder *e) {
    if (e->gif != NULL) {
        EGifCloseFile(e->gif, NULL);
    }
    if (e->map != NULL) {
        GifFreeMapObject(e->map);
    }
    free(e->sampleR);
    free(e->sampleG);
    free(e->sampleB);
    memset(e, 0, sizeof(*e));
}

static void encoderBegin(Encoder *e, int width, int height, const char *path, int table) {
    int error = 0;
    encoderFree(e);
    e->width = width;
    e->height = height;
    e->table = table;
    e->gif = EGifOpenFileName(path, false, &error);
    e->failed = e->gif == NULL || width <= 0 || height <= 0;
    if (e->gif != NULL) {
        EGifSetGifVersion(e->gif, true);
    }
}

/* Keeps a sample of the frame's pixels for the analysed palette. */
static void encoderAnalyze(Encoder *e, const unsigned char *rgba) {
    size_t pixels = (size_t) e->width * e->height, step, i;
    step = pixels > SAMPLES_PER_FRAME ? pixels / SAMPLES_PER_FRAME : 1;
    if (e->sampleCount + pixels / step + 1 > e->sampleCapacity) {
        e->sampleCapacity = (e->sampleCount + pixels / step + 1) * 2;
        e->sampleR = realloc(e->sampleR, e->sampleCapacity);
        e->sampleG = realloc(e->sampleG, e->sampleCapacity);
        e->sampleB = realloc(e->sampleB, e->sampleCapacity);
    }
    if (e->sampleR == NULL || e->sampleG == NULL || e->sampleB == NULL) {
        e->failed = 1;
        return;
    }
    for (i = 0; i < pixels; i += step, e->sampleCount++) {
        e->sampleR[e->sampleCount] = rgba[i * 4];
        e->sampleG[e->sampleCount] = rgba[i * 4 + 1];
        e->sampleB[e->sampleCount] = rgba[i * 4 + 2];
    }
}

/* The palette: median cut over the analysed samples, else the fixed 3-3-2 table. */
static int makePalette(Encoder *e) {
    GifColorType colors[256];
    int i, size = 256;
    memset(colors, 0, sizeof(colors));
    if (e->table == ANALYZED && e->sampleCount > 0) {
        GifByteType *out = malloc(e->sampleCount);
        unsigned long sums[256][4];
        size_t n;
        int ok = out != NULL && GifQuantizeBuffer((unsigned int) e->sampleCount, 1, &size,
                e->sampleR, e->sampleG, e->sampleB, out, colors) == GIF_OK;
        /* Each entry becomes the mean of the samples given to it, which the 5-bit cut rounds. */
        memset(sums, 0, sizeof(sums));
        for (n = 0; ok && n < e->sampleCount; n++) {
            sums[out[n]][0] += e->sampleR[n];
            sums[out[n]][1] += e->sampleG[n];
            sums[out[n]][2] += e->sampleB[n];
            sums[out[n]][3]++;
        }
        for (i = 0; ok && i < size; i++) {
            if (sums[i][3] > 0) {
                colors[i].Red = (GifByteType) (sums[i][0] / sums[i][3]);
                colors[i].Green = (GifByteType) (sums[i][1] / sums[i][3]);
                colors[i].Blue = (GifByteType) (sums[i][2] / sums[i][3]);
            }
        }
        free(out);
        if (!ok) {
            return 0;
        }
    } else {
        for (i = 0; i < 256; i++) {
            colors[i].Red = (GifByteType) ((i >> 5) * 255 / 7);
            colors[i].Green = (GifByteType) (((i >> 2) & 7) * 255 / 7);
            colors[i].Blue = (GifByteType) ((i & 3) * 255 / 3);
        }
    }
    e->paletteSize = size;
    e->map = GifMakeMapObject(256, colors);
    memset(e->colorIndex, -1, sizeof(e->colorIndex));
    return e->map != NULL;
}

/* The colour's palette entry: the nearest analysed colour, cached per 5-bit bin; with the fixed
 * 3-3-2 table, the entry that the top bits of red, green and blue make, with no search. */
static GifByteType paletteIndex(Encoder *e, int r, int g, int b) {
    int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
    int i, best = 0, bestDistance = 1 << 30;
    if (e->table != ANALYZED || e->sampleCount == 0) {
        return (GifByteType) (((r >> 5) << 5) | ((g >> 5) << 2) | (b >> 6));
    }
    if (e->colorIndex[key] >= 0) {
        return (GifByteType) e->colorIndex[key];
    }
    for (i = 0; i < e->paletteSize; i++) {
        int dr = r - e->map->Colors[i].Red, dg = g - e->map->Colors[i].Green, db = b - e->map->Colors[i].Blue;
        int distance = dr * dr + dg * dg + db * db;
        if (distance < bestDistance) {
            bestDistance = distance;
            best = i;
        }
    }
    e->colorIndex[key] = best;
    return (GifByteType) best;
}

/* The screen, the palette and the loop extension, before the first frame. */
static int writeHeader(Encoder *e) {
    unsigned char loop[3] = {1, 0, 0};
    return makePalette(e)
        && EGifPutScreenDesc(e->gif, e->width, e->height, 8, 0, e->map) == GIF_OK
        && EGifPutExtensionLeader(e->gif, APPLICATION_EXT_FUNC_CODE) == GIF_OK
        && EGifPutExtensionBlock(e->gif, 11, "NETSCAPE2.0") == GIF_OK
        && EGifPutExtensionBlock(e->gif, 3, loop) == GIF_OK
        && EGifPutExtensionTrailer(e->gif) == GIF_OK;
}

/* Adds a frame shown for delay milliseconds (GIF delays are in hundredths of a second); flip
 * writes the rows bottom up. */
static void encoderAdd(Encoder *e, const unsigned char *rgba, int delay, int flip) {
    GraphicsControlBlock control = {DISPOSE_DO_NOT, false, (delay + 5) / 10, NO_TRANSPARENT_COLOR};
    GifByteType extension[4];
    GifByteType *line = malloc((size_t) e->width);
    int x, y;
    if (line == NULL || (e->frames == 0 && !writeHeader(e))
            || EGifPutExtension(e->gif, GRAPHICS_EXT_FUNC_CODE, (int) EGifGCBToExtension(&control, extension), extension) != GIF_OK
            || EGifPutImageDesc(e->gif, 0, 0, e->width, e->height, false, NULL) != GIF_OK) {
        e->failed = 1;
    }
    for (y = 0; y < e->height && !e->failed; y++) {
        const unsigned char *row = rgba + (size_t) (flip ? e->height - 1 - y : y) * e->width * 4;
        for (x = 0; x < e->width; x++) {
            line[x] = paletteIndex(e, row[x * 4], row[x * 4 + 1], row[x * 4 + 2]);
        }
        e->failed = EGifPutLine(e->gif, line, e->width) != GIF_OK;
    }
    e->frames++;
    free(line);
}

/* Closes the file; false when no frame went in or a step failed. */
static int encoderEnd(Encoder *e) {
    int ok = e->gif != NULL && !e->failed && e->frames > 0;
    if (e->gif != NULL && EGifCloseFile(e->gif, NULL) != GIF_OK) {
        ok = 0;
    }
    e->gif = NULL;
    encoderFree(e);
    return ok;
}

/* The frame's pixels, or NULL when the buffer is smaller than width x height. */
static jbyte *framePixels(JNIEnv *env, jbyteArray buffer, int width, int height) {
    if (buffer == NULL || (*env)->GetArrayLength(env, buffer) < (jsize) width * height * 4) {
        return NULL;
    }
    return (*env)->GetByteArrayElements(env, buffer, NULL);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeGif(
        JNIEnv *env, jclass clazz, jint width, jint height, jstring path, jint id) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    encoderBegin(&encoder, width, height, name, id);
    (*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1analyzeGifFrame(
        JNIEnv *env, jclass clazz, jbyteArray buffer) {
    jbyte *rgba = encoder.failed ? NULL : framePixels(env, buffer, encoder.width, encoder.height);
    if (rgba == NULL) {
        encoder.failed = 1;
        return;
    }
    encoderAnalyze(&encoder, (const unsigned char *) rgba);
    (*env)->ReleaseByteArrayElements(env, buffer, rgba, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1addGifFrame(
        JNIEnv *env, jclass clazz, jbyteArray buffer, jint delay) {
    jbyte *rgba = encoder.failed ? NULL : framePixels(env, buffer, encoder.width, encoder.height);
    if (rgba == NULL) {
        encoder.failed = 1;
        return;
    }
    encoderAdd(&encoder, (const unsigned char *) rgba, delay, 0);
    (*env)->ReleaseByteArrayElements(env, buffer, rgba, JNI_ABORT);
}

JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1persistGif(JNIEnv *env, jclass clazz) {
    return encoderEnd(&encoder) ? JNI_TRUE : JNI_FALSE;
}

/* A captured frame of the capture's (scaled) size saved as a one-frame GIF, which BitmapFactory
 * reads; the transparency flag is not kept. */
static jboolean saveFrame(JNIEnv *env, jbyteArray buffer, jstring path, jint colorTable, int flip) {
    int width = (int) (captureWidth * captureScale), height = (int) (captureHeight * captureScale), ok;
    Encoder *e;
    const char *name;
    jbyte *rgba = framePixels(env, buffer, width, height);
    if (rgba == NULL) {
        return JNI_FALSE;
    }
    e = calloc(1, sizeof(Encoder));
    name = (*env)->GetStringUTFChars(env, path, NULL);
    if (e != NULL) {
        encoderBegin(e, width, height, name, colorTable);
        if (!e->failed && colorTable == ANALYZED) {
            encoderAnalyze(e, (const unsigned char *) rgba);
        }
        if (!e->failed) {
            encoderAdd(e, (const unsigned char *) rgba, 0, flip);
        }
    }
    ok = e != NULL && encoderEnd(e);
    free(e);
    (*env)->ReleaseStringUTFChars(env, path, name);
    (*env)->ReleaseByteArrayElements(env, buffer, rgba, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1saveFrame(
        JNIEnv *env, jclass clazz, jbyteArray buffer, jstring path, jint colorTable) {
    return saveFrame(env, buffer, path, colorTable, 0);
}

/* GL rows run bottom up: the frame is saved the right way up. */
JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1saveFrameFlip(
        JNIEnv *env, jclass clazz, jbyteArray buffer, jstring path, jint colorTable, jboolean isTransparent) {
    return saveFrame(env, buffer, path, colorTable, 1);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1signalCaptureSemaphore(JNIEnv *env, jclass clazz) {
}

/* Keeps the object and the no-argument method that initRenderThread calls. */
JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setRenderThreadInitMethod(
        JNIEnv *env, jclass clazz, jobject bindingsObject, jstring method) {
    const char *name = (*env)->GetStringUTFChars(env, method, NULL);
    if (renderBindings != NULL) {
        (*env)->DeleteGlobalRef(env, renderBindings);
    }
    renderBindings = (*env)->NewGlobalRef(env, bindingsObject);
    strncpy(renderMethod, name, sizeof(renderMethod) - 1);
    (*env)->ReleaseStringUTFChars(env, method, name);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initBackgroundCaptureThread(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1resetCaptureBuffers(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setUnscaledDimensions(
        JNIEnv *env, jclass clazz, jint width, jint height) {
    captureWidth = width;
    captureHeight = height;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeScreenCapture(
        JNIEnv *env, jclass clazz, jdouble scale) {
    captureScale = scale > 0 ? scale : 1.0;
}

/* No renderer draws here: the frame is the capture's size, blank, in the given buffer when it is
 * big enough. */
JNIEXPORT jbyteArray JNICALL Java_co_garlador_garlador_JNI_native_1readFrame(
        JNIEnv *env, jclass clazz, jbyteArray buffer) {
    jsize size = (jsize) ((int) (captureWidth * captureScale) * (int) (captureHeight * captureScale) * 4);
    if (buffer != NULL && (*env)->GetArrayLength(env, buffer) >= size) {
        return buffer;
    }
    return (*env)->NewByteArray(env, size);
}

/* The unscaled size times the capture scale. */
JNIEXPORT jintArray JNICALL Java_co_garlador_garlador_JNI_native_1getSize(JNIEnv *env, jclass clazz) {
    jint size[2] = {(jint) (captureWidth * captureScale), (jint) (captureHeight * captureScale)};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initCapture(
        JNIEnv *env, jclass clazz, jdouble scale, jstring shaderDirPath) {
    captureScale = scale > 0 ? scale : 1.0;
}

/* Calls the method that setRenderThreadInitMethod named, if any. */
JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initRenderThread(JNIEnv *env, jclass clazz) {
    jmethodID method;
    if (renderBindings == NULL) {
        return;
    }
    method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, renderBindings), renderMethod, "()V");
    if (method != NULL) {
        (*env)->CallVoidMethod(env, renderBindings, method);
    } else {
        (*env)->ExceptionClear(env);
    }
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1notifyRenderComplete(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebugLogger(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebug(JNIEnv *env, jclass clazz, jboolean isDebug) {
}
