/*
 * Packs one beacon post's arguments into WorkManager Data, with the beacon list as a JSON string.
 * On run, it parses the list back into BeaconBean objects and passes everything to
 * SourceTrackUtil.postShowOrClickBeacons.
 */
package com.transsion.magazineservice.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.alibaba.fastjson.JSON;
import com.transsion.lockscreen.common.bean.BeaconBean;
import com.transsion.magazineservice.config.SourceTrackUtil;

import java.util.List;
import java.util.UUID;

/** Posts a wallpaper's beacons once a network is there. */
public class SourceTrackWorker extends Worker {
    /**
     * enqueue and doWork must use the same keys, or doWork reads nulls.
     */
    private static final String KEY_IMPRESSION = "impression_id";
    private static final String KEY_WP = "wp_id";
    private static final String KEY_BEACONS = "beacons";
    private static final String KEY_PLACEMENT = "placement_id";
    private static final String KEY_SESSION = "session_id";
    private static final String KEY_SCROLL = "infinite_scroll";
    private static final String KEY_RIBBON = "ribbon_id";

    public SourceTrackWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static boolean enqueue(String impressionId, String wpId, List beaconList, String placementId, String sessionId,
                                  boolean infiniteScroll, String ribbonId) {
        // The raw List is serialised as it is, so its elements must be written by fastjson in the
        // shape BeaconBean reads back. A fresh random UUID in the name means APPEND never finds an
        // earlier chain to follow.
        Data input = new Data.Builder()
                .putString(KEY_IMPRESSION, impressionId)
                .putString(KEY_WP, wpId)
                .putString(KEY_BEACONS, JSON.toJSONString(beaconList))
                .putString(KEY_PLACEMENT, placementId)
                .putString(KEY_SESSION, sessionId)
                .putBoolean(KEY_SCROLL, infiniteScroll)
                .putString(KEY_RIBBON, ribbonId)
                .build();
        // Each post is its own work: beacons are never merged.
        return Works.enqueue(SourceTrackWorker.class, "source_track_" + UUID.randomUUID(), ExistingWorkPolicy.APPEND, input);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data in = getInputData();
        List<BeaconBean> beacons = JSON.parseArray(in.getString(KEY_BEACONS), BeaconBean.class);
        // infiniteScroll falls back to false when absent; other missing values are passed on as
        // null.
        SourceTrackUtil.postShowOrClickBeacons(in.getString(KEY_IMPRESSION), in.getString(KEY_WP), beacons,
                in.getString(KEY_PLACEMENT), in.getString(KEY_SESSION), in.getBoolean(KEY_SCROLL, false),
                in.getString(KEY_RIBBON));
        // Success whatever the post did, so WorkManager does not run it again.
        return Result.success();
    }
}
