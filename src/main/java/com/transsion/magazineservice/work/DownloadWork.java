/*
 * Serialises a source's wallpaper list to JSON and compresses it into WorkManager Data. On run, it
 * restores the list, starts DownloadManager's download for that source, and blocks the worker
 * thread on a latch until a callback answers. Only a success callback lets the list reach
 * CreativeMgr; otherwise it retries once, then fails.
 */
package com.transsion.magazineservice.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.alibaba.fastjson.JSON;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.magazineservice.creative.CreativeMgr;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import compression.Compression;
import downloader.DownloadManager;
import listener.DownloadCallback;
import task.DownloadTask;
import util.DeviceInfo;

/**
 * Downloads a source's wallpaper images once a network is there, then hands the wallpapers to the
 * cache; tried once more when no image arrived. A newer list of the source replaces a waiting one.
 */
public class DownloadWork extends Worker {
    private static final String KEY_SOURCE = "source";
    private static final String KEY_WPS = "wps";

    public DownloadWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static boolean enqueue(Context context, List<OnlineWp> wps, String source) {
        Data input;
        // WorkManager caps the size of Data, and build() throws IllegalStateException past that
        // cap; this, or an IOException from compressing, makes enqueue return false with nothing
        // scheduled.
        try {
            input = new Data.Builder()
                    .putString(KEY_SOURCE, source)
                    .putByteArray(KEY_WPS, Compression.compress(JSON.toJSONString(wps)))
                    .build();
        } catch (IOException | IllegalStateException ex) {
            return false;
        }
        // The name carries the source, so REPLACE only displaces a waiting list of the same
        // source, and other sources' downloads stay queued.
        return Works.enqueue(DownloadWork.class, "download_" + source, ExistingWorkPolicy.REPLACE, input);
    }

    @NonNull
    @Override
    public Result doWork() {
        String source = getInputData().getString(KEY_SOURCE);
        List<OnlineWp> wps;
        try {
            wps = JSON.parseArray(Compression.decompress(getInputData().getByteArray(KEY_WPS)), OnlineWp.class);
        } catch (IOException ex) {
            return Result.failure();
        }
        // A missing source or list fails at once, without a retry.
        if (source == null || wps == null) {
            return Result.failure();
        }
        String key = DownloadTask.buildKey(source, DeviceInfo.getCountry(), DeviceInfo.getLanguageCode());
        DownloadTask task = new DownloadTask(key, DownloadTask.TriggerType.AUTO, DownloadTask.DownloadSource.MGZ_WP_DOWNLOAD);
        AtomicBoolean ok = new AtomicBoolean();
        // Either callback releases the latch, but only onSuccess sets ok; ok is an AtomicBoolean
        // because it is written in the callback and read here after the wait.
        CountDownLatch latch = new CountDownLatch(1);
        DownloadManager.getInstance().startDownload(getApplicationContext(), source, task, wps, new DownloadCallback() {
            @Override
            public void onSuccess(int downloadCount, int downloadSuccess) {
                ok.set(true);
                latch.countDown();
            }

            @Override
            public void onFailure(String errorMessage) {
                latch.countDown();
            }
        });
        try {
            // The wait ends after ten minutes even if no callback came, leaving ok false; an
            // interrupt restores the thread's flag and ends the same way.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (ok.get()) {
            CreativeMgr.getInstance().onOnlineWpsChanged(wps, source);
            return Result.success();
        }
        // getRunAttemptCount is 0 on the first run, which retries; the second run (1) fails, so
        // the work runs at most twice.
        return getRunAttemptCount() < 1 ? Result.retry() : Result.failure();
    }
}
