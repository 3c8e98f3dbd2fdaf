/*
 * Provides shared executors: one that posts runnables to the main thread's Handler, and a
 * background pool with a fixed size of one thread per available processor. The pool's unbounded
 * queue makes extra tasks wait instead of adding threads. Its threads are named mgz-thread-1,
 * mgz-thread-2 and so on.
 */
package app.lockscreen.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import log.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPoolUtil {

    /**
     * Read once at class load and used as both the core and maximum pool size.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    private static final ThreadFactory threadFactory = new NamedThreadFactory("mgz");

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Executor mainExecutor = mainHandler::post;

    /**
     * 通用后台线程
     */
    public static final Executor backgroundExecutor = new ThreadPoolExecutor(
            cpuCount, cpuCount, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);

    private static class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber;

        private final String namePrefix;

        public NamedThreadFactory(String name) {
            namePrefix = name + "-thread-";
            threadNumber = new AtomicInteger(1);
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // The AtomicInteger keeps thread numbers unique when several threads are created
            // concurrently.
            String threadName = namePrefix + threadNumber.getAndIncrement();
            Logger.debug("ThreadPoolUtil", "newThread:" + threadName);
            Thread thread = new Thread(runnable, threadName);
            // A new Thread inherits priority and daemon status from the thread that creates it, so
            // both are reset to normal priority and non-daemon. A failure is only logged, and the
            // thread is still returned.
            try {
                if (thread.getPriority() != Thread.NORM_PRIORITY) {
                    thread.setPriority(Thread.NORM_PRIORITY);
                }
                if (thread.isDaemon()) {
                    thread.setDaemon(false);
                }
            } catch (Throwable throwable) {
                Log.d("ThreadPoolUtil", "newThread:" + throwable);
            }
            return thread;
        }
    }
}
