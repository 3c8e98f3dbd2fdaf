/*
 * A singleton that triggers network fetches through OnlineSyncManager. A PeriodicTimer started 2 s
 * after init and repeating every 5 minutes, plus screen-on and connectivity broadcasts, each queue
 * a config-and-bean task and an interval task. scheduleTask hands a task to TaskSchedulerWork when
 * the slim_network_enhance_enabled preference is true and falls back to requestTask otherwise.
 * requestTask checks connectivity on the IO executor, then dispatches to OnlineSyncManager on the
 * work executor. init must run before scheduling, because it sets the context used for
 * registration and work scheduling.
 */
package com.transsion.magazineservice.creative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import app.AppContextHolder;
import common.NetworkUtil;
import log.Logger;
import receiver.ReceiverRegistrar;
import util.PeriodicTimer;

import com.transsion.magazineservice.work.TaskSchedulerWork;
import com.transsion.magazineservice.wallpaper.ThreadPools;

import java.util.concurrent.CompletableFuture;

public class TaskScheduler {

    private static final String TAG = "TaskScheduler";

    private static final String TASK_REQUEST_SDK_TAG = "taskScheduleSdkTag";

    public enum TaskTag {
        TAG_REQUEST_BEAN_NOW_FOR_SLIDE,
        TAG_REQUEST_BEAN_NOW,
        TAG_REQUEST_BEAN,
        TAG_REQUEST_CONFIG,
        TAG_REQUEST_INTERVAL,
        TAG_REQUEST_INTERVAL_APP_INIT,
        TAG_REQUEST_CONFIG_BEAN,
        TAG_REQUEST_CONFIG_APP_INIT
    }

    /**
     * The first start uses the APP_INIT variants and each later tick uses the regular ones.
     */
    private final PeriodicTimer timer = new PeriodicTimer(new PeriodicTimer.Listener() {
        @Override
        public void onStarted() {
            Logger.debug(TAG, "Timer onStarted");
            scheduleTask(TaskTag.TAG_REQUEST_CONFIG_APP_INIT);
            scheduleTask(TaskTag.TAG_REQUEST_INTERVAL_APP_INIT);
        }

        @Override
        public void onTimer() {
            Logger.debug(TAG, "Timer onTimer");
            scheduleTask(TaskTag.TAG_REQUEST_CONFIG_BEAN);
            scheduleTask(TaskTag.TAG_REQUEST_INTERVAL);
        }

        @Override
        public void onStopped() {

        }
    });

    private Context context;

    private static TaskScheduler instance;

    /**
     * The instance is created lazily under the class lock, so concurrent first calls still share
     * one object.
     */
    public static TaskScheduler getInstance() {
        synchronized (TaskScheduler.class) {
            if (instance == null) {
                instance = new TaskScheduler();
            }
            return instance;
        }
    }

    /**
     * Uses the static instance, so that instance must already have been created through
     * getInstance before a broadcast arrives.
     */
    static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(Intent.ACTION_SCREEN_ON, intent.getAction()) || TextUtils.equals(
                    ConnectivityManager.CONNECTIVITY_ACTION, intent.getAction())) {
                Logger.debug(TAG, "onReceive");
                instance.scheduleTask(TaskTag.TAG_REQUEST_CONFIG_BEAN);
                instance.scheduleTask(TaskTag.TAG_REQUEST_INTERVAL);
            }
        }
    }

    private void registerScreenReceiver() {
        Logger.debug(TAG, "registerScreenStatusReceiver");
        BroadcastReceiver screenReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ReceiverRegistrar.register(context, screenReceiver, filter);
    }

    private void startTimer() {
        Logger.debug(TAG, "start Timer");
        // 5 * 60 * 1000 is 300000 ms, five minutes between ticks.
        final long interval = 5 * 60 * 1000;
        final long delay = 2000;
        timer.setInterval(interval);
        timer.start(delay);
    }

    /**
     * When merging is enabled, context must already be set by init.
     */
    public void scheduleTask(TaskTag tag) {
        boolean allowMergeTask = prefs.PreferenceStore.getInstance().getBoolean("slim_network_enhance_enabled",
                false);
        if (!allowMergeTask) {
            requestTask(tag);
            return;
        }
        // If the work cannot be scheduled, the task still runs at once through requestTask.
        boolean scheduleResult = TaskSchedulerWork.schedule(tag, context);
        if (!scheduleResult) {
            requestTask(tag);
        }
    }

    public void init(Context context) {
        Logger.debug(TAG, "init");
        // The context is stored before the receiver is registered and the timer started, because
        // both paths need it.
        this.context = context;
        registerScreenReceiver();
        startTimer();
    }

    private static Boolean checkNetwork() {
        return NetworkUtil.isConnected(AppContextHolder.getContext());
    }

    public void requestTask(TaskTag tag) {
        // If the network check throws, the callback logs it and drops the task.
        CompletableFuture
                .supplyAsync(TaskScheduler::checkNetwork, ThreadPools.ioExecutor)
                .whenCompleteAsync(
                        (connected, throwable) -> {
                            if (throwable != null) {
                                Logger.debug(TAG, "requestTask:catch last step exception");
                                return;
                            }
                            Logger.debug(TAG, "doTask:" + tag + " net connected:" + connected);
                            if (connected) {
                                switch (tag) {
                                    case TAG_REQUEST_CONFIG_APP_INIT:
                                        OnlineSyncManager.getInstance()
                                                .checkWpsConfig("taskScheduleSdkInitTag");
                                        break;
                                    case TAG_REQUEST_CONFIG_BEAN:
                                        OnlineSyncManager.getInstance()
                                                .checkWpsConfig(TASK_REQUEST_SDK_TAG);
                                        OnlineSyncManager.getInstance()
                                                .requestBean(TASK_REQUEST_SDK_TAG);
                                        break;
                                    case TAG_REQUEST_BEAN_NOW_FOR_SLIDE:
                                        OnlineSyncManager.getInstance()
                                                .requestBean("MgzWallpaperActivitySLIDE");
                                        break;
                                    case TAG_REQUEST_BEAN_NOW:
                                        // The enum constant's name is used as the request tag.
                                        OnlineSyncManager.getInstance()
                                                .requestBean(TaskTag.TAG_REQUEST_BEAN_NOW.name());
                                        break;
                                    case TAG_REQUEST_BEAN:
                                        OnlineSyncManager.getInstance()
                                                .requestBean(TASK_REQUEST_SDK_TAG);
                                        break;
                                    case TAG_REQUEST_CONFIG:
                                        OnlineSyncManager.getInstance()
                                                .checkWpsConfig(TASK_REQUEST_SDK_TAG);
                                        break;
                                    case TAG_REQUEST_INTERVAL_APP_INIT:
                                        OnlineSyncManager.getInstance()
                                                .requestInterval(true);
                                        break;
                                    case TAG_REQUEST_INTERVAL:
                                        OnlineSyncManager.getInstance().requestInterval(false);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // With no connection, only interval tasks trigger the
                                // offline-timeout check, and every other task is dropped.
                                if (tag == TaskTag.TAG_REQUEST_INTERVAL
                                        || tag == TaskTag.TAG_REQUEST_INTERVAL_APP_INIT) {
                                    Logger.debug(TAG, "no network dealIntervalFail");
                                    OnlineSyncManager.getInstance().checkOfflineTimeout();
                                }
                            }
                        },
                        ThreadPools.workExecutor);
    }

}
