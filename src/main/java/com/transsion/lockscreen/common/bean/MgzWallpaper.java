package com.transsion.lockscreen.common.bean;

import android.os.Bundle;
import android.os.Parcelable;

import annotation.BundleField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A wallpaper of the magazine: an online one (OnlineWp, type 1) or one that ships with the
 * lockscreen (BuiltinWp, type 2).
 */
public class MgzWallpaper {
    public static final int TYPE_ONLINE = 1;
    public static final int TYPE_BUILTIN = 2;

    @BundleField
    public String wallpaperPath;
    @BundleField
    public int type;
    @BundleField
    public int paletteVersion;
    public boolean needDownload;
    /** Set while a wallpaper is shown although it left the list; cleared when it comes back. */
    public transient boolean tempRemove;
    public boolean tmpLikeState;
    /** The slot of this wallpaper in the list shown, beside its id. */
    public transient int itemId;
    private transient int tempPv;

    public String getId() {
        return null;
    }

    public String getSource() {
        return null;
    }

    public String getSourceReport() {
        return null;
    }

    public int getTempPv() {
        return tempPv;
    }

    public void setTempPv(int tempPv) {
        this.tempPv = tempPv;
    }

    public boolean isBuiltInWp() {
        return type == TYPE_BUILTIN;
    }

    /** The layout of the magazine page that describes this wallpaper. */
    public int getDescLayoutType() {
        return 0;
    }

    /** The fields marked for the lockscreen, each under its own name. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(BundleField.class)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    put(bundle, field.getName(), field.get(this));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    private static void put(Bundle bundle, String key, Object value) {
        if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.stream().allMatch(String.class::isInstance)) {
                bundle.putStringArrayList(key, new ArrayList<>((List<String>) list));
            } else if (list.stream().allMatch(Parcelable.class::isInstance)) {
                bundle.putParcelableArrayList(key, new ArrayList<>((List<Parcelable>) list));
            }
        }
    }
}
