package cache;

import android.graphics.Bitmap;

/** A decoded image with the path it came from. */
public class CachedBitmap {
    public final Bitmap bitmap;
    public final String path;

    public CachedBitmap(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }

    public boolean isValid() {
        return bitmap != null && !bitmap.isRecycled();
    }
}
