/*
 * Downloads widget icon images into a local directory and records each saved path on its
 * WidgetBean. downloadWidgetIcons takes the beans whose icon starts with "http", runs one task per
 * icon on the shared single-thread executor, blocks the caller until all tasks finish, then
 * reports through Callback. Each file is named by the MD5 hex of its URL plus ".png", so an icon
 * already on disk is reused without a request, and cleanObsoleteFiles can map kept URLs back to
 * file names. Cleanup runs on the same executor, so it never overlaps a download.
 */
package com.transsion.magazineservice.widget

import com.transsion.lockscreen.widget.WidgetBean
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath
import log.Logger
import network.HttpClients
import okhttp3.Request
import fileutil.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class WidgetIconDownloader {

    companion object ThreadPool {
        /**
         * Icons download one at a time, in list order.
         */
        private val executor = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun getExecutor(): ExecutorService {
            return executor
        }

        fun getSourceDir(): String {
            return OnlineWpsPath.getSourceRootPath() + "widget"
        }

        fun getFilePath(fileName: String): String {
            return getSourceDir() + File.separator + fileName
        }

        /**
         * Every file in the directory whose name is not derived from a kept URL is deleted; an
         * empty set empties the directory. Leftover .tmp files never match a kept name, so they go
         * too, and since this shares the download thread, no temp file still being written can be
         * hit.
         */
        fun cleanObsoleteFiles(keepUrls: Set<String>) {
            getExecutor().execute {
                val dir = File(getSourceDir())
                if (!dir.exists()) return@execute

                // Must hash exactly as downloadWidgetIcons names files, or kept icons would be
                // deleted.
                val keepFileNames = keepUrls.map { md5FileName(it) }.toSet()
                dir.listFiles()?.forEach { file ->
                    if (!keepFileNames.contains(file.name)) {
                        val deleted = file.delete()
                        Logger.d(
                            "WidgetDownload",
                            "cleanObsoleteFiles: deleted=$deleted path=${file.absolutePath}"
                        )
                    }
                }
            }
        }

        private fun md5FileName(url: String): String {
            val digest = MessageDigest.getInstance("MD5")
            val hashBytes = digest.digest(url.toByteArray())
            // A 16-byte digest gives 32 hex characters; a negative byte such as -1 formats as
            // "ff".
            val hex = hashBytes.joinToString("") { "%02x".format(it) }
            return "$hex.png"
        }
    }

    // Downloads into a temporary file first and renames it to the destination when complete.
    private fun downloadFile(url: String, dest: String): Boolean {
        // The random UUID keeps two writes to the same dest from sharing a temp file.
        val tmpFile = File("$dest.${UUID.randomUUID()}.tmp")
        val request = Request.Builder().url(url).get().build()
        return try {
            val response = HttpClients.client.newCall(request).execute()
            if (!response.isSuccessful) {
                Logger.d(
                    "WidgetDownload",
                    "downloadFile bad responseCode=${response.code} url=$url")
                response.close()
                return false
            }
            val body = response.body ?: run {
                Logger.d("WidgetDownload", "downloadFile empty body url=$url")
                response.close()
                return false
            }
            body.byteStream().use { input ->
                FileOutputStream(tmpFile).use { out ->
                    input.copyTo(out)
                    out.flush()
                }
            }
            // The file appears under its final name only once the copy is complete, so an existing
            // dest is a whole icon. A failed rename returns false.
            tmpFile.renameTo(File(dest))
        } catch (e: Exception) {
            Logger.d("WidgetDownload", "downloadFile exception: ${e.message} url=$url")
            // Removes a partial temp file after any network or write error.
            tmpFile.delete()
            false
        }
    }

    fun downloadWidgetIcons(
        widgets: List<WidgetBean>,
        callback: Callback,
    ) {

        Logger.d("WidgetDownload", "downloadWidgetIcons() total=${widgets.size}")
        FileUtil.ensureDir(ThreadPool.getSourceDir())
        // Icons not starting with "http" are not downloaded; those beans pass to the callback with
        // their localPath untouched.
        val needDownload = widgets.filter { bean ->
            bean.icon.startsWith("http")
        }
        val total = needDownload.size
        Logger.d("WidgetDownload", "downloadWidgetIcons() needDownload=$total")
        // Reported at once as 0/0, which DownloadCallback treats as full success.
        if (total == 0) {
            callback.onSuccess(widgets, successCount = 0, total = 0)
            return
        }
        val successCount = AtomicInteger(0)
        val latch = CountDownLatch(total)
        repeat(total) { index ->
            executor.execute {
                val bean = needDownload[index]
                val url = bean.icon
                val fileName = ThreadPool.md5FileName(url)
                val dest = ThreadPool.getFilePath(fileName)
                val file = File(dest)
                try {
                    if (file.exists()) {
                        Logger.e("WidgetDownload", "already exists, skip index=$index path=$dest")
                        bean.localPath = dest
                        successCount.incrementAndGet()
                        return@execute
                    }
                    val ok = downloadFile(bean.icon, dest)
                    Logger.d("WidgetDownload", "download index=$index ok=$ok path=$dest")
                    if (ok) {
                        bean.localPath = dest
                        successCount.incrementAndGet()
                    }
                } finally {
                    // In finally, so the latch drops even on the early return for an existing file
                    // or on an exception.
                    latch.countDown()
                }
            }
        }
        try {
            // Must not be called on the executor's own thread: the tasks would queue behind this
            // wait and never run. If interrupted, it goes on with the count so far while tasks may
            // still run.
            latch.await()
        } catch (e: InterruptedException) {
            Logger.d("WidgetDownload", "downloadWidgetIcons() interrupted: ${e.message}")
        }
        val successes = successCount.get()
        // Only a total failure calls onFailure; 3 of 5 still goes to onSuccess as 3/5.
        if (successes == 0) {
            callback.onFailure("all $total widget icon downloads failed")
            return@downloadWidgetIcons
        }

        Logger.d("WidgetDownload", "downloadWidgetIcons() done suc=$successes total=$total")
        // Passes the full input list, including the beans that were not downloaded.
        callback.onSuccess(widgets, successCount = successes, total = total)
    }

    /**
     * Each downloadWidgetIcons call that returns normally invokes exactly one of these methods.
     */
    interface Callback {
        fun onSuccess(updatedWidgets: List<WidgetBean>, successCount: Int, total: Int)
        fun onFailure(msg: String)
    }
}
