package palette;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the main colour of a wallpaper's bottom third, where the ribbon lies: the most frequent
 * colour of a small copy, where colours that differ only in their low 3 bits per channel count
 * together.
 */
public final class PaletteExtractor {
    private static final int SAMPLE_WIDTH = 24;

    private PaletteExtractor() {
    }

    /** Null for a missing, recycled or empty bitmap. */
    public static ColorSwatch extract(Context context, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() < 3) {
            return null;
        }
        int top = bitmap.getHeight() * 2 / 3;
        Bitmap bottom = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bitmap.getHeight() - top);
        int width = Math.min(SAMPLE_WIDTH, bottom.getWidth());
        int height = Math.max(1, bottom.getHeight() * width / bottom.getWidth());
        Bitmap small = Bitmap.createScaledBitmap(bottom, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<Integer, Integer> counts = new HashMap<>();
        int best = 0;
        int bestCount = 0;
        for (int pixel : pixels) {
            int count = counts.merge(pixel & 0x00F8F8F8, 1, Integer::sum);
            if (count > bestCount) {
                bestCount = count;
                best = pixel;
            }
        }
        return new ColorSwatch(best | 0xFF000000);
    }
}
