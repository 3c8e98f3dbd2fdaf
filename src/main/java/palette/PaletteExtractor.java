package palette;

import android.content.Context;
import android.graphics.Bitmap;

import com.transsion.magazineservice.creative.DominantColorExtractor;
import com.transsion.magazineservice.creative.PaletteBitmapUtil;

/**
 * The main colour of a wallpaper, as the app finds it for its own wallpapers
 * (PaletteBitmapUtil, DominantColorExtractor), for the ribbon over the system's wallpaper.
 */
public final class PaletteExtractor {
    private PaletteExtractor() {
    }

    /** Null when no colour could be found (a missing or empty bitmap). */
    public static ColorSwatch extract(Context context, Bitmap bitmap) {
        DominantColorExtractor extractor = PaletteBitmapUtil.generatePalette(context, bitmap, "lockscreen");
        return extractor == null ? null : new ColorSwatch(extractor.getDominantColor());
    }
}
