/*
 * enqueue stores the caller's callback in the static CALLBACKS map under the work's id and puts
 * the bean, as fastjson text, into the work's input data. Once a connected network is there,
 * WorkManager runs doWork. It rebuilds the bean, calls executeRules on the static mappingCenter
 * with a wrapper callback, and then blocks on a latch for up to two minutes. The latch's outcome
 * decides between success, failure and one retry. Only the attached-request results reach the
 * caller, and a failure is reported only on the second run. When no callback is found under the
 * id, the request still runs but nobody is told.
 */
package com.transsion.jsonMapping.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.alibaba.fastjson.JSON;
import com.transsion.jsonMapping.MappingCenter;
import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.ResponseBean;
import com.transsion.jsonMapping.bean.SysConfigBean;
import com.transsion.jsonMapping.utils.MappingLog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a rule request (MappingCenter.requestRules) once a network is there, through the field
 * mappingCenter (set by OnlineSyncManager.init). The caller's callback waits here, in memory, for
 * the answer; a failed request is tried once more.
 */
public class RequestRuleWork extends Worker {
    private static final String KEY_TAG = "tag";
    private static final String KEY_BEAN = "bean";
    /**
     * Keyed by the WorkRequest id, which is the same id getId() returns in doWork; an entry is
     * removed when the work ends and kept on retry so the second run finds it.
     */
    private static final Map<UUID, MappingCenter.MappingCallback> CALLBACKS = new ConcurrentHashMap<>();

    /** The mapping center the work runs requests through. */
    public static volatile MappingCenter mappingCenter;

    public RequestRuleWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** True when the work was handed to WorkManager. */
    public static boolean enqueue(Context context, String tag, MappingConfigBean bean, MappingCenter.MappingCallback callback) {
        // Without a center nothing is enqueued, and false lets the caller handle the request
        // another way.
        if (mappingCenter == null) {
            return false;
        }
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RequestRuleWork.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(new Data.Builder().putString(KEY_TAG, tag).putString(KEY_BEAN, JSON.toJSONString(bean)).build())
                    .build();
            // Stored before enqueueing, so a worker that starts at once already finds its
            // callback.
            CALLBACKS.put(request.getId(), callback);
            WorkManager.getInstance(context).enqueue(request);
            return true;
        } catch (RuntimeException e) {
            MappingLog.e("RequestRuleWork enqueue " + e);
            return false;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        MappingCenter center = mappingCenter;
        MappingConfigBean bean = JSON.parseObject(getInputData().getString(KEY_BEAN), MappingConfigBean.class);
        // A missing center or bean ends the work as failed without telling the callback.
        if (center == null || bean == null) {
            CALLBACKS.remove(getId());
            return Result.failure();
        }
        MappingCenter.MappingCallback callback = CALLBACKS.get(getId());
        // getRunAttemptCount is 0 on the first run, so last is true from the second run on; the
        // work runs at most twice.
        boolean last = getRunAttemptCount() >= 1;
        AtomicBoolean ok = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        // The wrapper forwards only the attached-request outcomes; the other three methods are
        // empty, so those events never reach the caller's callback.
        center.executeRules(getInputData().getString(KEY_TAG), bean, new MappingCenter.MappingCallback() {
            @Override
            public void onPreRequest(String sysConfig, int key, String source) {
            }

            @Override
            public void onSuccess(SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                  ResponseBean response, String transparent, Map params) {
            }

            @Override
            public void onFail(String errorCode, String source, int type, String message, String transparent, Map params) {
            }

            @Override
            public void onAttachedRequestSuccess(int key, SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                                 ResponseBean response, String transparent, Map params) {
                // Set before countDown, so doWork sees true once await returns.
                ok.set(true);
                if (callback != null) {
                    callback.onAttachedRequestSuccess(key, sysConfig, mappingConfig, response, transparent, params);
                }
                latch.countDown();
            }

            @Override
            public void onAttachedRequestFail(int key, SysConfigBean sysConfig, MappingConfigBean mappingConfig,
                                              ResponseBean response, String transparent, Map params) {
                // A failure on the first run is kept from the caller because a retry follows.
                if (last && callback != null) {
                    callback.onAttachedRequestFail(key, sysConfig, mappingConfig, response, transparent, params);
                }
                latch.countDown();
            }
        });
        try {
            // The await result is not checked: after two minutes with no answer ok stays false,
            // giving a retry on the first run and a failure, with no onAttachedRequestFail, on the
            // last.
            latch.await(2, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
        // ok ends with success, and a failed last run ends with failure; both drop the callback,
        // while a failed first run keeps it and asks for a retry.
        if (ok.get() || last) {
            CALLBACKS.remove(getId());
            return ok.get() ? Result.success() : Result.failure();
        }
        return Result.retry();
    }
}
