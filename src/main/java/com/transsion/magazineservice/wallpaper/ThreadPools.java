package com.transsion.magazineservice.wallpaper;

import android.os.Handler;
import android.os.HandlerThread;

import app.lockscreen.util.ThreadPoolUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's threads, under the names its files use. Serial executors keep their tasks in order;
 * the handler threads are named and made once.
 */
public final class ThreadPools {
    private static final Map<String, HandlerThread> HANDLER_THREADS = new HashMap<>();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    public static final Handler mainHandler = ThreadPoolUtil.mainHandler;
    /** General background work. */
    public static final Executor executor = ThreadPoolUtil.backgroundExecutor;
    public static final ExecutorService io = Executors.newCachedThreadPool();
    public static final Executor ioExecutor = io;
    /** One thread: cache changes applied in the order they were made. */
    public static final Executor serialExecutor = Executors.newSingleThreadExecutor();
    /** One thread: files written and read in order. */
    public static final Executor diskExecutor = Executors.newSingleThreadExecutor();
    public static final DispatchExecutor computeExecutor = new DispatchExecutor(Executors.newFixedThreadPool(CPU_COUNT));
    public static final HandlerWrapper WORK_HANDLER = new HandlerWrapper(new Handler(getHandlerThread("WORK").getLooper()));
    /** Work that runs one task at a time on the WORK thread. */
    public static final Executor WORK = WORK_HANDLER.handler::post;
    public static final Executor workExecutor = WORK;
    public static final Executor SINGLE_THREAD_HANDLER = new Handler(getHandlerThread("SINGLE").getLooper())::post;
    /** The background handler, for Kotlin callers as a field. */
    public static final Handler handler = WORK_HANDLER.handler;

    private ThreadPools() {
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static Handler getHandler() {
        return handler;
    }

    /** The started handler thread of that name, made on first use. */
    public static synchronized HandlerThread getHandlerThread(String name) {
        HandlerThread thread = HANDLER_THREADS.get(name);
        if (thread == null) {
            thread = new HandlerThread(name);
            thread.start();
            HANDLER_THREADS.put(name, thread);
        }
        return thread;
    }

    /** An executor whose dispatch runs a task on it. */
    public static final class DispatchExecutor implements Executor {
        private final Executor delegate;

        DispatchExecutor(Executor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable task) {
            delegate.execute(task);
        }

        public void dispatch(Runnable task) {
            execute(task);
        }
    }

    /** A handler taking its delay first, as its callers write it. */
    public static final class HandlerWrapper {
        final Handler handler;

        HandlerWrapper(Handler handler) {
            this.handler = handler;
        }

        public void postDelayed(long delayMillis, Runnable task) {
            handler.postDelayed(task, delayMillis);
        }

        public void remove(Runnable task) {
            handler.removeCallbacks(task);
        }
    }
}
