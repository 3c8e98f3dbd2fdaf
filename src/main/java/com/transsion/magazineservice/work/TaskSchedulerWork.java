/*
 * Stores a TaskScheduler.TaskTag's name as WorkManager input; when the work runs, it turns the
 * name back into the tag and calls TaskScheduler.requestTask with it.
 */
package com.transsion.magazineservice.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.transsion.magazineservice.creative.TaskScheduler;

/**
 * A scheduler request that waits for a network; requests of one kind that are still waiting are
 * merged into one.
 */
public class TaskSchedulerWork extends Worker {
    private static final String KEY_TAG = "task_tag";

    public TaskSchedulerWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static boolean schedule(TaskScheduler.TaskTag tag, Context context) {
        // Each tag has its own unique name, so KEEP only merges requests of the same tag, and
        // different tags wait side by side.
        return Works.enqueue(TaskSchedulerWork.class, "task_scheduler_" + tag.name(), ExistingWorkPolicy.KEEP,
                new Data.Builder().putString(KEY_TAG, tag.name()).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        String tag = getInputData().getString(KEY_TAG);
        if (tag == null) {
            return Result.failure();
        }
        // valueOf matches the name that schedule wrote; a name that is not a TaskTag constant
        // throws IllegalArgumentException.
        TaskScheduler.getInstance().requestTask(TaskScheduler.TaskTag.valueOf(tag));
        return Result.success();
    }
}
