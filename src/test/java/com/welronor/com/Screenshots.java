/*
 * Draws an activity's window decor view into an ARGB bitmap and writes it as a PNG file, returning
 * that file. When no window has sized the view yet, it first lays the view out at display size.
 */
package com.welronor.com;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Renders an activity's decor view into a PNG (needs @GraphicsMode(NATIVE)). */
final class Screenshots {
    private Screenshots() { }

    static File capture(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        if (w == 0 || h == 0) { // not laid out by a window yet: use the display size
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
            // Without measure and layout at this size the views keep zero bounds, and draw would
            // paint nothing.
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides the folder, and the default path is
        // relative to the working directory; a file of the same name is overwritten.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument is ignored; a false return means the image
            // was not encoded.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("PNG encoding failed");
            }
        }
        return out;
    }
}
