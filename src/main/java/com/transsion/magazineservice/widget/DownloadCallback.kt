/*
 * Receives the result of one icon download run, publishes the widgets that now have a local icon
 * to LeftSlidWidgetMgr by dataType, and reports back to the waiting worker. The worker creates the
 * AtomicReference, AtomicBoolean and CountDownLatch, passes them in and reads them after the latch
 * opens, so each callback method counts the latch down once.
 */
package com.transsion.magazineservice.widget

import android.content.Intent
import com.transsion.lockscreen.widget.LeftSlidWidgetMgr
import com.transsion.lockscreen.widget.WidgetBean
import com.transsion.magazineservice.wallpaper.ThreadPools
import log.Logger
import broadcast.BroadcastSender
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class DownloadCallback(
    private val dataType: String,
    private val reference: AtomicReference<List<WidgetBean>>,
    private val success: AtomicBoolean,
    private val attempt: Int,
    private val latch: CountDownLatch
) : WidgetIconDownloader.Callback {
    override fun onSuccess(updatedWidgets: List<WidgetBean>, successCount: Int, total: Int) {
        Logger.d("WidgetDownloadWorker", "$dataType onSuccess $successCount/$total")
        // Any bean whose download failed, or whose localPath is null or empty, is dropped: 5
        // widgets with 3 saved icons publish a list of 3.
        val list = updatedWidgets.filter { !it.localPath.isNullOrEmpty() }
        reference.set(list)
        // Any other dataType still stores the list and schedules cleanup but publishes nothing.
        if (dataType == "lockscreen") {
            LeftSlidWidgetMgr.setLeftSlidWidgets(list)
            val intent = Intent("com.transsion.magazineservice.lockscreen.widget.changed")
            BroadcastSender.getInstance().send(intent)
        } else if (dataType == "left_slid") {
            LeftSlidWidgetMgr.updateWidgets(list)
        }
        // Cleanup waits 1 s and runs on the downloader's executor. It keeps only the icons
        // in visibleIcons.
        ThreadPools.handler.postDelayed(
            {
                WidgetIconDownloader.ThreadPool.cleanObsoleteFiles(LeftSlidWidgetMgr.visibleIcons)
            },
            1000
        )
        // With no http icons, total is 0, so 0 >= 0 counts as success. On attempt 0 a partial
        // result such as 3/5 leaves success false so the worker retries, though that partial list
        // is already published.
        if (successCount >= total) {
            success.set(true)
        } else if (attempt >= 1) {
            // On the retry attempt a partial result is accepted.
            success.set(true)
        }
        // The flag is set before this line, so the worker sees it once its latch.await returns.
        latch.countDown()
    }

    override fun onFailure(msg: String) {
        Logger.d("WidgetDownloadWorker", "$dataType onFailure: $msg")
        // Success stays false, so the worker retries or fails.
        latch.countDown()
    }
}
