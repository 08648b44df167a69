package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes frame files as PNG.
 */
class BitmapCodec {
    Bitmap decode(String path) {
        return BitmapFactory.decodeFile(path);
    }

    Bitmap decode(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    /** False when the file could not be written. */
    boolean encode(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Diagnostics.log(e);
            return false;
        }
    }
}
