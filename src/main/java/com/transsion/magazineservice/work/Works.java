/*
 * Builds a one-time WorkManager request that waits for a connected network and carries the given
 * input data. It enqueues the request under a unique name, using the caller's policy for a job of
 * that name already queued. Any runtime failure is logged and reported as false.
 */
package com.transsion.magazineservice.work;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.AppContextHolder;
import log.Logger;

/** Hands a job to WorkManager to run once a network is there; false when it could not be handed. */
final class Works {
    private Works() {
    }

    static boolean enqueue(Class<? extends ListenableWorker> worker, String name, ExistingWorkPolicy policy, Data input) {
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(input)
                    .build();
            // Because the work is unique, the policy decides whether an earlier pending request
            // with this name is kept, replaced or appended to.
            WorkManager.getInstance(AppContextHolder.getContext()).enqueueUniqueWork(name, policy, request);
            return true;
        } catch (RuntimeException e) {
            Logger.e("Works", "enqueue " + name + " failed: " + e);
            return false;
        }
    }
}
