/*
 * Supplies a last-frame overlay's bytes by opening a file in the app's assets, and reports its
 * source as "asset".
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;

/**
 * A last-frame overlay read from the app's assets.
 */
class AssetFrameOverlay extends FrameOverlay {
    /**
     * Gson reads and writes this field under the JSON name "filePath".
     */
    @SerializedName("filePath")
    final String assetPath;

    AssetFrameOverlay(String assetPath) {
        this.assetPath = assetPath;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        return context.getAssets().open(assetPath);
    }

    @Override
    String getSource() {
        return "asset";
    }
}
