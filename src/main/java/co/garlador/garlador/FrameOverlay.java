/*
 * Abstract source of an overlay image that is stretched to the size of a recording's last frame
 * and drawn over it; fromAsset and fromDrawable build the two subclasses, which supply the image
 * bytes through openStream. applyLastFrameOverlay decodes the frame file and has drawOverlay copy
 * it and paint the overlay. It then writes the result to a file named -1 beside the original. Each
 * failing step logs diagnostics and falls back to the frame without the overlay. The nested
 * Serializer reads an overlay back from a filePath or drawableResource key and writes it through
 * its concrete class's Gson handling.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * This class adds an image as an overlay on the last frame of the recording
 */
abstract class FrameOverlay {

    /**
     * Identity matrix shared by all overlays.
     */
    private static final transient Matrix identityMatrix = new Matrix();

    static FrameOverlay fromAsset(final String assetPath) {
        return new AssetFrameOverlay(assetPath);
    }

    static FrameOverlay fromDrawable(final int drawableId) {
        return new DrawableFrameOverlay(drawableId);
    }

    /**
     * Opened and closed by drawOverlay within try-with-resources; an IOException here makes
     * drawOverlay return the frame unchanged.
     */
    abstract InputStream openStream(Context context) throws IOException;

    abstract String getSource();

    /**
     * Loads the last frame, applies the last frame overlay onto it, and saves it to the file system.
     *
     * @param context current context
     * @param fileWithoutLastFrame file that doesn't have the last frame overlay on it
     * @return file that has the last frame overlay on it
     */
    File applyLastFrameOverlay(final Context context, final File fileWithoutLastFrame) {
        // The output is named -1 in the input's directory, so each call overwrites the previous
        // overlaid frame there.
        final File lastFrameFile = new File(fileWithoutLastFrame.getParentFile(), "-1");
        final BitmapCodec codec = BitmapCodecs.instance().getCodec();
        final Bitmap fileBitmap = codec.decode(fileWithoutLastFrame.getAbsolutePath());
        if (fileBitmap == null) {
            Diagnostics.warn("Failed to read last frame, unable to apply last frame overlay.");
            return fileWithoutLastFrame;
        }

        final Bitmap lastFrameWithOverlay = drawOverlay(context, fileBitmap);
        // The overlaid bitmap is recycled right after encoding whether or not the write succeeded;
        // on failure the caller gets the original file back.
        final boolean writtenToFile = codec.encode(lastFrameWithOverlay, lastFrameFile);
        lastFrameWithOverlay.recycle();
        return writtenToFile ? lastFrameFile : fileWithoutLastFrame;
    }

    /**
     * Draws the overlay on top of the last file's image
     *
     * @param context current context
     * @param lastFrame image of the last frame of the recording
     * @return image of the last frame with the last frame overlay
     */
    Bitmap drawOverlay(final Context context, final Bitmap lastFrame) {
        final long startTime = System.nanoTime();
        // Drawing happens on a mutable ARGB_8888 copy, because a Canvas needs a mutable bitmap,
        // and lastFrame itself is left untouched.
        final Bitmap result = lastFrame.copy(Bitmap.Config.ARGB_8888, true);

        // IOException and RuntimeException both log the error as the lastFrameOverlay value and
        // return the unmodified lastFrame instead of the copy; timing is logged only on success.
        try (InputStream stream = openStream(context)) {
            drawOverlayImage(result, stream);
            Diagnostics.logValue("lastFrameOverlay", getSource());
        } catch (IOException e) {
            Diagnostics.log("Failed to add the last frame overlay image, got %s (traceback: %s)", e.getMessage(), Diagnostics.traceOf(e));
            Diagnostics.logValue("lastFrameOverlay", "error");
            Diagnostics.logValue("lastFrameOverlayError", e.getMessage());
            return lastFrame;
        } catch (RuntimeException e) {
            Diagnostics.logValue("lastFrameOverlay", "error");
            Diagnostics.logValue("lastFrameOverlayError", e.getMessage());
            Diagnostics.log(e);
            return lastFrame;
        }

        Diagnostics.timing("getLastFrameWithOverlay", startTime);
        return result;
    }

    /**
     * Decodes the overlay at its own size, then stretches it to the frame's exact width and height
     * without filtering, so its aspect ratio is not kept: a 200x100 overlay on a 400x400 frame is
     * doubled across and quadrupled down.
     */
    private void drawOverlayImage(final Bitmap lastFrame, final InputStream stream) {
        final long startTime = System.nanoTime();
        final Bitmap overlayBitmap = BitmapFactory.decodeStream(stream, null, null);
        if (overlayBitmap != null) {
            Diagnostics.logValue("lastFrameOverlayHeight", overlayBitmap.getHeight());
            Diagnostics.logValue("lastFrameOverlayWidth", overlayBitmap.getWidth());

            final Bitmap scaledOverlayBitmap = Bitmap.createScaledBitmap(
                    overlayBitmap,
                    lastFrame.getWidth(),
                    lastFrame.getHeight(),
                    false);

            final Canvas canvas = new Canvas(lastFrame);
            // The identity matrix places the scaled overlay at the top-left with no further
            // transform, so it covers the whole frame; the null paint draws with defaults, letting
            // the overlay's alpha show the frame beneath.
            canvas.drawBitmap(scaledOverlayBitmap, identityMatrix, null);
        } else {
            // An undecodable stream leaves the copy unchanged; drawOverlay then logs the source as
            // the lastFrameOverlay value after this error entry and returns that unchanged copy.
            Diagnostics.warn("Last frame overlay could not be decoded, skipping");
            Diagnostics.logValue("lastFrameOverlay", "error");
            Diagnostics.logValue("lastFrameOverlayError", "Last frame overlay could not be decoded, skipping");
            return;
        }

        Diagnostics.timing("addLastFrameOverlay", startTime);
    }

    @Override
    public String toString() {
        // Describes the two known subclasses by asset path or resource id; any other subclass
        // gives a fixed unknown text.
        if (this instanceof AssetFrameOverlay) {
            return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).assetPath;
        } else if (this instanceof DrawableFrameOverlay) {
            return "lastFrameOverlayDrawable=" + ((DrawableFrameOverlay) this).resourceId;
        } else {
            return "lastFrameOverlay=unknown";
        }
    }

    static class Serializer implements JsonDeserializer<FrameOverlay>, JsonSerializer<FrameOverlay> {

        @Override
        public FrameOverlay deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            return parseOverlay(json, typeOfT, context);
        }

        /**
         * filePath is checked before drawableResource, so an object with both becomes an asset
         * overlay, and one with neither yields null.
         */
        public FrameOverlay parseOverlay( final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) {
            final JsonObject obj = jsonElement.getAsJsonObject();
            final JsonElement assetPath = obj.get("filePath");
            if (assetPath != null) {
                return fromAsset(assetPath.getAsString());
            }

            final JsonElement drawableId = obj.get("drawableResource");
            if (drawableId != null) {
                return fromDrawable(drawableId.getAsInt());
            }

            return null;
        }

        /**
         * Hands the object to the context typed as its concrete class, so the written fields are
         * whatever that class's handling produces, and parseOverlay expects filePath or
         * drawableResource among them; any other subclass gives null.
         */
        public JsonElement serialize(final FrameOverlay src, final Type type, final JsonSerializationContext context) {
            if (src instanceof AssetFrameOverlay) {
                return context.serialize(src, AssetFrameOverlay.class);
            } else if (src instanceof DrawableFrameOverlay) {
                return context.serialize(src, DrawableFrameOverlay.class);
            } else {
                return null;
            }
        }
    }
}
