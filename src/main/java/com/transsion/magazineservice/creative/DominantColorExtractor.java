/*
 * Finds the most frequent color of a bitmap after heavy blurring and returns a tuned version of
 * it. The constructor sets up a RenderScript context and a blur script. extractDominantColor runs
 * four blur passes, releases those RenderScript objects, counts the pixel colors of the cropped
 * result and picks the most frequent one. It then passes that color's HSV values through adjustHsv
 * to set dominantColor, which getDominantColor reads. Both paths of extractDominantColor release
 * the RenderScript objects, so each instance serves a single extraction.
 */
package com.transsion.magazineservice.creative;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DominantColorExtractor {
    private final Context appContext;
    private final Bitmap sourceBitmap;
    private final RenderScript renderScript;
    private final ScriptIntrinsicBlur blurScript;
    private int initialColor = -1;
    /**
     * Stays -1 until extractDominantColor finishes on a non-null bitmap; the null path leaves it
     * unchanged.
     */
    private int dominantColor = -1;
    /**
     * Hold the picked color's raw HSV and its tuned copy; only a successful extraction sets
     * either.
     */
    private float[] sourceHsv;
    private float[] adjustedHsv;

    public DominantColorExtractor(Context context, Bitmap bitmap) {
        appContext = context.getApplicationContext();
        sourceBitmap = bitmap;
        renderScript = RenderScript.create(appContext);
        // U8_4 makes the blur work on four 8-bit channels per pixel.
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    // Shifts saturation and brightness by steps chosen from their current ranges, clamped to [0, 1].
    private void adjustHsv(float[] hsv) {
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];
        // In every saturation band, brightness below 0.4 is raised and brightness from 0.4 up is
        // lowered. Some brightness sub-bands override the band's default boost. Example: s = 0.3,
        // v = 0.5 falls in s < 0.6 and 0.4 <= v < 0.8, so v becomes 0.45 and the boost drops from
        // 0.2 to 0.15, giving s = 0.45.
        float saturationBoost = 0f;


        // Near-grey colors get no saturation boost, only the brightness shift.
        if (s < 0.05f) {
            saturationBoost = 0f;
            if (v < 0.1f) {
                v += 0.20f;
            } else if (v < 0.2f) {
                v += 0.07f;
            } else if (v < 0.4f) {
                v += 0.06f;
            } else if (v < 0.8f) {
                v -= 0.07f;
            } else {
                v -= 0.15f;
            }
        } else if (s < 0.1f) {
            saturationBoost = 0.15f;
            if (v < 0.1f) {
                v += 0.2f;
            } else if (v < 0.2f) {
                v += 0.06f;
                saturationBoost = 0.1f;
            } else if (v < 0.4f) {
                v += 0.05f;
                saturationBoost = 0.1f;
            } else if (v < 0.8f) {
                v -= 0.05f;
                saturationBoost = 0.07f;
            } else {
                v -= 0.12f;
                saturationBoost = 0.08f;
            }
        } else if (s < 0.2f) {
            saturationBoost = 0.1f;
            if (v < 0.1f) {
                v += 0.2f;
                saturationBoost = 0.2f;
            } else if (v < 0.2f) {
                v += 0.06f;
                saturationBoost = 0.12f;
            } else if (v < 0.4f) {
                v += 0.05f;
            } else if (v < 0.8f) {
                v -= 0.05f;
            } else {
                v -= 0.1f;
                saturationBoost = 0.1f;
            }
        } else if (s < 0.6f) {
            saturationBoost = 0.2f;
            if (v < 0.1f) {
                v += 0.2f;
            } else if (v < 0.2f) {
                v += 0.07f;
            } else if (v < 0.4f) {
                v += 0.06f;
                saturationBoost = 0.15f;
            } else if (v < 0.8f) {
                v -= 0.05f;
                saturationBoost = 0.15f;
            } else {
                v -= 0.10f;
                saturationBoost = 0.15f;
            }
        } else if (s < 0.7f) {
            saturationBoost = 0.15f;
            if (v < 0.1f) {
                v += 0.2f;
            } else if (v < 0.2f) {
                v += 0.08f;
            } else if (v < 0.4f) {
                v += 0.06f;
                saturationBoost = 0.1f;
            } else if (v < 0.8f) {
                v -= 0.05f;
                saturationBoost = 0.1f;
            } else {
                v -= 0.10f;
                saturationBoost = 0.1f;
            }
        } else {
            // In the most saturated band the boost falls as brightness rises, down to none at v >=
            // 0.8.
            saturationBoost = 0.1f;
            if (v < 0.1f) {
                v += 0.20f;
            } else if (v < 0.2f) {
                v += 0.10f;
            } else if (v < 0.4f) {
                v += 0.07f;
                saturationBoost = 0.08f;
            } else if (v < 0.8f) {
                v -= 0.05f;
                saturationBoost = 0.05f;
            } else {
                v -= 0.10f;
                saturationBoost = 0.0f;
            }
        }

        hsv[0] = h;
        // Hue is written back unchanged; clamping keeps saturation and brightness in [0, 1], e.g.
        // s = 0.95 with a 0.1 boost becomes 1.
        hsv[1] = Math.max(Math.min(s + saturationBoost, 1f), 0f);
        hsv[2] = Math.max(Math.min(v, 1f), 0f);
    }

    public static DominantColorExtractor create(Context context, Bitmap bitmap) {
        return new DominantColorExtractor(context, bitmap);
    }

    public DominantColorExtractor extractDominantColor(String key) {
        // With no bitmap the RenderScript objects are still released, and dominantColor keeps -1.
        if (sourceBitmap == null) {
            blurScript.destroy();
            renderScript.destroy();
            return this;
        }

        // 25 is the largest radius ScriptIntrinsicBlur accepts, so more spreading comes from
        // repeated passes rather than a bigger radius.
        final int blurRadius = 25;
        Bitmap outputBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation inAllocation = Allocation.createFromBitmap(renderScript, sourceBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation outAllocation = Allocation.createTyped(renderScript, inAllocation.getType());
        // Seeding the output with the source makes every pass alike: each copies the previous
        // result into the input and blurs it back into the output.
        outAllocation.copyFrom(sourceBitmap);

        final int blurPasses = 4;

        for (int i = 0; i < blurPasses; i++) {
            inAllocation.copyFrom(outAllocation);
            blurScript.setInput(inAllocation);
            blurScript.setRadius(blurRadius);
            blurScript.forEach(outAllocation);
        }
        // The result is copied out before the allocations are destroyed below.
        outAllocation.copyTo(outputBitmap);
        // The allocations and the script are released here; from API 23 create() hands out the
        // process's shared context, for which destroy() does nothing.
        inAllocation.destroy();
        outAllocation.destroy();
        blurScript.destroy();
        renderScript.destroy();

        Bitmap croppedBitmap = PaletteBitmapUtil.cropCenterBitmap(outputBitmap);
        final int width = croppedBitmap.getWidth();
        final int height = croppedBitmap.getHeight();
        final int[][] pixelValues = new int[width][height];
        final HashMap<Integer, Integer> colorOccurrences = new HashMap<>();
        int maxOccurrences = 0;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                pixelValues[x][y] = croppedBitmap.getPixel(x, y);
                // A missing entry counts as 0, so the first sighting stores 1.
                Integer count = colorOccurrences.get(pixelValues[x][y]);
                colorOccurrences.put(pixelValues[x][y], count == null ? 1 : count + 1);
            }
        }

        for (Integer count : colorOccurrences.values()) {
            maxOccurrences = Math.max(maxOccurrences, count);
        }

        // All colors tied at the top count are kept; with counts {A:40, B:40, C:7}, both A and B
        // are collected.
        ArrayList<Integer> dominantColors = new ArrayList<>();
        for (Integer color : colorOccurrences.keySet()) {
            Integer v = colorOccurrences.get(color);
            if (v != null && v == maxOccurrences) {
                dominantColors.add(color);
            }
        }

        // Ties go to the numerically largest packed int color. An empty crop leaves the list
        // empty, and Collections.max then throws NoSuchElementException.
        int maxColor = Collections.max(dominantColors);
        int minColor = Collections.min(dominantColors);
        this.sourceHsv = new float[3];
        Color.colorToHSV(maxColor, this.sourceHsv);
        this.adjustedHsv = new float[3];
        // A separate copy is tuned so sourceHsv keeps the raw values for the log line below.
        adjustedHsv[0] = sourceHsv[0];
        adjustedHsv[1] = sourceHsv[1];
        adjustedHsv[2] = sourceHsv[2];
        adjustHsv(adjustedHsv);
        this.dominantColor = Color.HSVToColor(adjustedHsv);
        Log.d("MagazinePalette", "dominant hsb:" + sourceHsv[0] +"," + sourceHsv[1] + "," + sourceHsv[2] + " to " + adjustedHsv[0] +"," + adjustedHsv[1] + "," + adjustedHsv[2]);
        Log.d("MagazinePalette", "dominant color:" + Integer.toHexString(maxColor) + " to " + Integer.toHexString( this.dominantColor));
        return this;
    }

    public int getDominantColor() {
        return dominantColor;
    }

}
