package com.transsion.lockscreen.wps.online.bean;

import android.text.format.DateUtils;

import annotation.BundleField;

import com.transsion.lockscreen.common.bean.BeaconBean;
import com.transsion.lockscreen.common.bean.MgzWallpaper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A wallpaper that a source sent, with its article and what the app counts about it. Its fields
 * keep the names of the JSON that the sources' mappings produce and that the cache saves.
 * sourceType is its source's type: 0 default, 1 restricted (capped by pv, dropped when offline
 * too long), 2 direct (placed between the normal ones).
 */
public class OnlineWp extends MgzWallpaper implements Cloneable {
    public static final String key_firebaseId = "firebaseId";
    public static final int SOURCE_TYPE_DEFAULT = 0;
    public static final int SOURCE_TYPE_RESTRICTED = 1;
    public static final int SOURCE_TYPE_DIRECT = 2;

    @BundleField
    public String magazine_id;
    @BundleField
    public String magazine_url;
    @BundleField
    public String magazine_url_original;
    @BundleField
    public String source;
    @BundleField
    public String sourceReport;
    @BundleField
    public String firebaseId;
    @BundleField
    public String groupId;
    @BundleField
    public String bgRgb;
    /** The file the image was saved to, when wallpaperPath is handed on as a content uri. */
    @BundleField
    public String originWallpaperPath;
    @BundleField
    public ArrayList<String> deepLinks;
    @BundleField
    public ArrayList<BeaconBean> clickStartBeacons;
    @BundleField
    public ArrayList<BeaconBean> clickEndBeacons;
    public ArrayList<BeaconBean> showStartBeacons;
    public ArrayList<BeaconBean> showEndBeacons;
    public String img_url;
    public String img_md5;
    public long img_size;
    @BundleField
    public String caption;
    public String author;
    public String content;
    public String ctaText;
    public String ctaRgb;
    /** Daily window "HH:mm" in which the lockscreen may show it; empty means all day. */
    public String lockscreenStartShow;
    public String lockscreenEndShow;
    public int sourceType;
    public int sourceInterval;
    public int groupMaxPv;
    public int groupPriority;
    public int order;
    /** Shows today; reset when lastShowTime is not today. */
    public int showPv;
    public int historyPv;
    public long lastShowTime;
    /** When the wallpaper must go, in ms since the epoch; 0 for never. */
    public long destroyTime;
    /** The last day it may be shown, in ms since the epoch; 0 for no limit. */
    public long expiryDate;
    /** Set by the source when the wallpaper was taken down. */
    public boolean moveStatus;
    public boolean tmpShowState = true;

    public OnlineWp() {
        type = TYPE_ONLINE;
    }

    @Override
    public String getId() {
        return magazine_id;
    }

    public String getMagazine_id() {
        return magazine_id;
    }

    public String getMagazine_url() {
        return magazine_url;
    }

    public String getMagazine_url_original() {
        return magazine_url_original;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getSourceReport() {
        return sourceReport;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getBgRgb() {
        return bgRgb;
    }

    public String getCaption() {
        return caption;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public String getCtaText() {
        return ctaText;
    }

    public String getCtaRgb() {
        return ctaRgb;
    }

    public String getLockscreenStartShow() {
        return lockscreenStartShow;
    }

    public String getLockscreenEndShow() {
        return lockscreenEndShow;
    }

    public List<String> getDeepLinks() {
        return deepLinks;
    }

    public ArrayList<BeaconBean> getClickStartBeacons() {
        return clickStartBeacons;
    }

    public ArrayList<BeaconBean> getClickEndBeacons() {
        return clickEndBeacons;
    }

    public List<BeaconBean> getShowStartBeacons() {
        return showStartBeacons;
    }

    public List<BeaconBean> getShowEndBeacons() {
        return showEndBeacons;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getSourceInterval() {
        return sourceInterval;
    }

    public int getGroupMaxPv() {
        return groupMaxPv;
    }

    public int getGroupPriority() {
        return groupPriority;
    }

    public int getOrder() {
        return order;
    }

    public int getShowPv() {
        return showPv;
    }

    public void setShowPv(int showPv) {
        this.showPv = showPv;
    }

    public int getHistoryPv() {
        return historyPv;
    }

    public void setHistoryPv(int historyPv) {
        this.historyPv = historyPv;
    }

    public long getLastShowTime() {
        return lastShowTime;
    }

    public void setLastShowTime(long lastShowTime) {
        this.lastShowTime = lastShowTime;
    }

    public long getDestroyTime() {
        return destroyTime == 0 ? Long.MAX_VALUE : destroyTime;
    }

    public boolean isExpiryDate() {
        return expiryDate > 0 && System.currentTimeMillis() > expiryDate;
    }

    /** Only the default type is normal; restricted and direct wallpapers are placed between them. */
    public boolean isNormalType() {
        return sourceType == SOURCE_TYPE_DEFAULT;
    }

    public boolean isDefaultType() {
        return sourceType == SOURCE_TYPE_DEFAULT;
    }

    public boolean isRestrictedType() {
        return sourceType == SOURCE_TYPE_RESTRICTED;
    }

    /** Counts one show: today's pv restarts on a new day, the history pv never does. */
    public void show() {
        if (!DateUtils.isToday(lastShowTime)) {
            showPv = 0;
        }
        showPv++;
        historyPv++;
        lastShowTime = System.currentTimeMillis();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** One source's wallpaper is the same wallpaper whatever was counted about it. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OnlineWp)) return false;
        OnlineWp that = (OnlineWp) o;
        return Objects.equals(magazine_id, that.magazine_id) && Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(magazine_id, source);
    }

    @Override
    public String toString() {
        return "OnlineWp{" + source + "/" + magazine_id + " type=" + sourceType + " pv=" + showPv + " path=" + wallpaperPath + "}";
    }

    private static String print(List<?> list, Function<OnlineWp, String> item) {
        if (list == null) {
            return "[null]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (Object o : list) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            if (o instanceof OnlineWp) {
                sb.append(item.apply((OnlineWp) o));
            } else if (o instanceof MgzWallpaper) {
                MgzWallpaper wp = (MgzWallpaper) o;
                sb.append(wp.getId()).append(wp.tempRemove ? "(removed)" : "").append(" pv:").append(wp.getTempPv());
            } else {
                sb.append(o);
            }
        }
        return sb.append("]").toString();
    }

    public static String printIds(List<?> list) {
        return print(list, OnlineWp::getId);
    }

    public static String printTempRemove(List<?> list) {
        return print(list, wp -> wp.getId() + ":" + wp.tempRemove);
    }

    public static String printTempPv(List<?> list) {
        return print(list, wp -> wp.getId() + ":" + wp.getTempPv());
    }

    public static String printTempPvSpace(List<?> list) {
        return print(list, wp -> wp.getId() + " " + wp.getTempPv());
    }

    public static String printDirectPv(List<?> list) {
        return print(list, wp -> wp.getId() + ":" + wp.showPv + "/" + wp.groupMaxPv);
    }

    public static String printIdPv(List<?> list) {
        return print(list, wp -> wp.getId() + ":" + wp.showPv);
    }

    public static String printDes(List<?> list) {
        return print(list, wp -> wp.source + "/" + wp.getId() + " group:" + wp.groupId);
    }

    public static String printDesSort(List<?> list) {
        return print(list, wp -> wp.source + "/" + wp.getId() + " group:" + wp.groupId + " priority:" + wp.groupPriority
                + " history:" + wp.historyPv + " order:" + wp.order);
    }
}
