/*
 * Describes one built-in wallpaper on top of the fields it inherits, identified only by its wid.
 * getId returns the wid, and equals and hashCode both use it alone, so two instances with the same
 * wid count as one in sets and maps.
 */
package com.transsion.lockscreen.wps.builtin.bean;

import android.text.TextUtils;

import com.transsion.lockscreen.common.bean.MgzWallpaper;

import java.util.Objects;

import annotation.BundleField;

public class BuiltinWp extends MgzWallpaper {

    /**
     * 30 × 24 × 3,600 × 1,000 = 2,592,000,000 ms, which is larger than an int can hold, hence the
     * long literal.
     */
    public final static long EXPIRATION_DURATION_MS = 2592000000L; // 30 天
    public static final String key_bgRgb = "bgRgb";
    public static final String key_description = "description";
    public static final String key_wid = "wid";

    @BundleField
    public String wid;
    @BundleField
    public String description; // 描述
    @BundleField
    public String bgRgb; // 背景色

    @Override
    public String getId() {
        return wid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(wid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BuiltinWp)) return false;
        final BuiltinWp that = (BuiltinWp) obj;
        // TextUtils.equals treats two null wids as equal, which matches Objects.hash giving one
        // hash for null.
        return TextUtils.equals(this.wid, that.wid);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // needDownload, type and wallpaperPath come from the parent class.
        return "BuiltinWp{" +
                "wid='" + wid + '\'' +
                ", description='" + description + '\'' +
                ", needDownload=" + needDownload +
                ", type=" + type +
                ", bgRgb=" + bgRgb +
                ", wallpaperPath='" + wallpaperPath + '\'' +
                '}';
    }


}
