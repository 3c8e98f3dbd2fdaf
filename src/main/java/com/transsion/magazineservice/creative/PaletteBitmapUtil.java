/*
 * Turns a wallpaper image into a small sample for dominant-colour extraction. The image is scaled
 * to cover the device screen and centre-cropped to it. Its bottom third is cut out, and that strip
 * is scaled so its shorter side is 25 px before being passed to DominantColorExtractor with a file
 * name. generatePaletteFromPath loads the image from a path and derives that name, and both entry
 * points log any Throwable instead of throwing it.
 */
package com.transsion.magazineservice.creative;

import image.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import app.AppContextHolder;
import log.Logger;
import util.DeviceInfo;

public abstract class PaletteBitmapUtil {

    private static final String TAG = "PaletteAlgorithm";

    // 根据设备展示规格生成匹配的bitmap
    public static Bitmap createScreenBitmap(Context context, Bitmap bitmap) {
        // The display size is normalised to portrait: h is the longer side and w the shorter.
        int width = DeviceInfo.getDisplayWidth(context);
        int height = DeviceInfo.getDisplayHeight(context);
        int h = Math.max(width, height);
        int w = Math.min(width, height);
        Logger.debug(TAG, "createScreenBitmap w:" + w + " h:" + h);
        // A zero display size gives null, which generatePalette passes on as a null result.
        if (h == 0 || w == 0) {
            return null;
        }

        final int bitmapH = bitmap.getHeight();
        final int bitmapW = bitmap.getWidth();
        Logger.debug(TAG, "createScreenBitmap bitmapW:" + bitmapW + " bitmapH:" + bitmapH);

        // 待比较的bitmap宽或高超出目标尺寸，计算factor
        float factor = Math.min(bitmapW * 1.0f / w, bitmapH * 1.0f / h);
        Logger.debug(TAG, "createScreenBitmap factor:" + factor);
        // A bitmap of exactly the screen size returns the same bitmap object without copying.
        if (bitmapW == w && bitmapH == h) {
            return bitmap;
        }
        // Dividing by the smaller ratio makes one side match the screen and leaves the other at
        // least as large. With a 1080x2400 screen and a 1440x2400 bitmap, factor = min(1.333, 1.0)
        // = 1.0, so the scaled size is 1440x2400 and the width overflows by 360.
        float desH = (bitmapH / factor);
        float desW = (bitmapW / factor);
        // Truncating to int can leave a side one pixel short of the screen, so the crop below
        // takes the smaller of the scaled and screen sizes.
        int iw = (int) desW;
        int ih = (int) desH;
        // A filter value of false means nearest-neighbour scaling.
        bitmap = Bitmap.createScaledBitmap(bitmap, iw, ih, false);

        // Centres a screen-sized crop on the overflowing axis. In the 1440x2400 example, offsetW =
        // 180 and offsetH = 0.
        int offsetW = Math.max((bitmap.getWidth() - w) / 2, 0);
        int offsetH = Math.max((bitmap.getHeight() - h) / 2, 0);

        Logger.debug(TAG,
                "createScreenBitmap w:" + w + " h:" + h + " bitmapW:" + bitmapW + " bitmapH:" + bitmapH + " desW:" + desW
                        + " desH:" + desH + " offsetW:"
                        + offsetW + " offsetH:" + offsetH);
        // Because each offset is half the overflow, the crop rectangle stays inside the scaled
        // bitmap.
        return Bitmap.createBitmap(bitmap, offsetW, offsetH, Math.min(iw, w), Math.min(ih, h));
    }

    // 从底部取目标图片1/3的主色调
    public static Bitmap cropBitmapForPalette(Bitmap bitmap) {
        Rect rect = new Rect();
        // Integer arithmetic puts the top edge at two thirds down: a 1920 px tall image gives top
        // 1280 and a 640 px strip.
        rect.top = bitmap.getHeight() * 2 / 3;
        rect.bottom = bitmap.getHeight();
        rect.left = 0;
        rect.right = bitmap.getWidth();
        Logger.debug(TAG, "cropBitmapForPalette rect:" + rect);
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    // 截取bitmap中心的小块区域
    public static Bitmap cropCenterBitmap(Bitmap bitmap) {
        Rect coreRect = new Rect();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        final int offsetX = 8;
        final int offsetY = 8;
        // For an odd difference the block grows by one pixel: width 1081 gives left 536 and right
        // 545, a 9 px wide block. Bitmaps under 8 px keep their full size.
        int left = Math.max((bw - offsetX) / 2, 0);
        int top = Math.max((bh - offsetY) / 2, 0);
        coreRect.top = top;
        coreRect.bottom = bh - top;
        coreRect.left = left;
        coreRect.right = bw - left;
        bitmap = Bitmap.createBitmap(bitmap, left, top, coreRect.width(), coreRect.height());
        return bitmap;
    }

    /**
     * Returns null for a null bitmap or a zero display size. If extractDominantColor throws, the
     * instance from create is returned without extraction.
     */
    public static DominantColorExtractor generatePalette(Context context, Bitmap bitmap, String fileName) {
        Logger.debug(TAG, "generate:" + bitmap);
        if (bitmap == null) {
            return null;
        }
        DominantColorExtractor creativePalette = null;
        try {
            Bitmap result = null;
            if (bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                bitmap = createScreenBitmap(AppContextHolder.getContext(), bitmap);
                if (bitmap == null) {
                    return null;
                }
                bitmap = scaleBitmapForPalette(cropBitmapForPalette(bitmap));
                result = bitmap;
            }
            creativePalette = DominantColorExtractor.create(context, result);
            creativePalette = creativePalette.extractDominantColor(fileName);
        } catch (Throwable e) {
            Logger.error(TAG, "generate error:" + e.getMessage());
        }
        return creativePalette;
    }

    /**
     * generate 生成DominantColorExtractor
     */
    public static DominantColorExtractor generatePaletteFromPath(Context context, String path) {
        Logger.debug(TAG, "generate:" + path);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        DominantColorExtractor creativePalette = null;
        try {
            // Without a slash, lastIndexOf gives -1, substring throws, and the placeholder name is
            // used. With a slash the name keeps it: "/a/b.jpg" gives "/b.jpg".
            int lastIndex = path.lastIndexOf("/");
            String fileName = null;
            try {
                fileName = path.substring(lastIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(fileName)) {
                fileName = "file name parse error";
            }
            Bitmap bitmap = ImageLoader.load(path, 1);
            creativePalette = generatePalette(context, bitmap, fileName);
        } catch (Throwable e) {
            Logger.error(TAG, "generate error:" + e.getMessage());
        }
        return creativePalette;
    }

    /**
     * scale bitmap 缩小到 25px 一边
     */
    public static Bitmap scaleBitmapForPalette(Bitmap bitmap) {
        // Example: a 1080x640 strip first gives wf 25 and hf 14.8. Since 14.8 < 25 it is
        // recomputed from the height as 42.2 by 25, which becomes 42x25.
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        final float scale = 25;
        float wf = w / (w * 1.0f / scale);
        float hf = h / (w * 1.0f / scale);
        if (hf < scale) {
            wf = w / (1.0f * h / scale);
            hf = h / (1.0f * h / scale);
        }
        // 以最小的边为25px缩放
        int desW = (int) wf;
        int desH = (int) hf;
        bitmap = Bitmap.createScaledBitmap(bitmap, desW, desH, false);
        return bitmap;
    }
}
