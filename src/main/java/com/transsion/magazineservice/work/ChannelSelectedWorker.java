/*
 * Carries one channel source string in WorkManager Data, under the unique name channel_selected,
 * and hands it to ChannelUtil.postChannels when the work runs.
 */
package com.transsion.magazineservice.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.transsion.magazineservice.config.ChannelUtil;

/** Posts the user's channel choice once a network is there; a newer choice replaces a waiting one. */
public class ChannelSelectedWorker extends Worker {
    private static final String KEY_SOURCE = "source";

    public ChannelSelectedWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static boolean enqueue(String source) {
        // With REPLACE, WorkManager cancels a channel_selected that is still waiting and keeps
        // only this source.
        return Works.enqueue(ChannelSelectedWorker.class, "channel_selected", ExistingWorkPolicy.REPLACE,
                new Data.Builder().putString(KEY_SOURCE, source).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        // A null source goes in as null and comes back out as null; the post's outcome does not
        // change the success result.
        ChannelUtil.getInstance().postChannels(getInputData().getString(KEY_SOURCE));
        return Result.success();
    }
}
