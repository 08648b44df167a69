package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.File;

/**
 * Draws the view into a bitmap at the capture's scale, cropped to the recording's crop rect (in
 * the view's pixels; the whole view when there is none).
 */
class ViewFrameCapture extends FrameCapture {
    ViewFrameCapture(double scale) {
        super(scale);
    }

    @Override
    FrameRecorder capture(View view, Recording recording) {
        Rect crop = recording.getCropRect() != null
                ? recording.getCropRect() : new Rect(0, 0, view.getWidth(), view.getHeight());
        int width = (int) Math.round(crop.width() * scale);
        int height = (int) Math.round(crop.height() * scale);
        if (width < 1 || height < 1) {
            Diagnostics.warn("The view has no size, no frame captured");
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) scale, (float) scale);
        canvas.translate(-crop.left, -crop.top);
        view.draw(canvas);
        return new FrameRecorder(width, height) {
            @Override
            boolean write(File file) {
                return BitmapCodecs.instance().getCodec().encode(bitmap, file);
            }
        };
    }
}
