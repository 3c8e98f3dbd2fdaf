/*
 * Runs ChannelUtil's request for all channel lists as WorkManager work, enqueued under the unique
 * name channel_request.
 */
package com.transsion.magazineservice.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.transsion.magazineservice.config.ChannelUtil;

/** Fetches the channel lists once a network is there. */
public class ChannelRequestWorker extends Worker {

    public ChannelRequestWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static boolean enqueue() {
        // With WorkManager's KEEP policy, a new enqueue adds nothing while a channel_request is
        // still waiting.
        return Works.enqueue(ChannelRequestWorker.class, "channel_request", ExistingWorkPolicy.KEEP, Data.EMPTY);
    }

    @NonNull
    @Override
    public Result doWork() {
        ChannelUtil.getInstance().requestAllChannels();
        // Reports success once the call returns, so WorkManager does not retry this run.
        return Result.success();
    }
}
