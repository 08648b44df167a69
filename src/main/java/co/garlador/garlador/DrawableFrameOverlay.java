/*
 * Supplies a last-frame overlay's bytes from a drawable resource, opened as a raw resource, and
 * reports its source as "drawable".
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.InputStream;

/**
 * A last-frame overlay read from a drawable resource.
 */
class DrawableFrameOverlay extends FrameOverlay {
    /**
     * Gson maps this field to the JSON name "drawableResource".
     */
    @SerializedName("drawableResource")
    final int resourceId;

    DrawableFrameOverlay(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    InputStream openStream(Context context) {
        return context.getResources().openRawResource(resourceId);
    }

    @Override
    String getSource() {
        return "drawable";
    }
}
