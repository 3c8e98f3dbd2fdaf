package com.transsion.lockscreen.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import log.Logger
import receiver.ReceiverRegistrar
import client.OnlineWpsClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 锁屏widget管理：监听widget变更广播，加载widget数据，
 按时间段提供当前widget及其图标
 */
class LockscreenWidgetMgr(private val dataClient : OnlineWpsClient) {
    private var context: Context? = null
    private val TAG = "LockscreenWidgetMgr"
    private val widgetList = mutableListOf<WidgetBean>()
    private val bitmapCache = LockscreenBitmapCache()
    private val mainHandler = Handler(Looper.getMainLooper())

     // 注册
    fun register(context: Context) {
        this.context = context
        val filter = IntentFilter("com.transsion.magazineservice.lockscreen.widget.changed")
        ReceiverRegistrar.register(context, widgetReceiver, filter)
        loadWidgetInfo()
    }

     // 重置并加载数据，成功后拉取widget列表
     fun loadWidgetInfo() {
         Logger.i(TAG, "loadWidgetInfo")
         dataClient.reset()
         // The steps run in order inside callbacks. clearCache and fetchWidgets run only after
         // loadData succeeds, and stop runs once the JSON arrives. On failure nothing changes, so
         // the previous list stays in use.
         dataClient.loadData(object : OnlineWpsClient.OnlineWpsCallback {
             override fun onSuccess() {
                 dataClient.clearCache()
                 dataClient.fetchWidgets(object : OnlineWpsClient.DataCallback {
                     override fun onResult(json: String?) {
                         dataClient.stop()
                         val plugins = WidgetBeanParser.parseWidgets(json)
                         // Parsing happens on the callback's thread; only the list swap is posted
                         // to the main looper.
                         mainHandler.post { applyWidgets(plugins) }
                     }
                 })
             }
             override fun onFailure() {}
         })
    }

    // 在主线程更新widget列表
    private fun applyWidgets(plugins: List<WidgetBean>) {
        Logger.i(TAG, "widgetChanged size=${plugins.size}")
        // The lock pairs with the snapshot in getCurrentWidget, so a reader never copies a
        // half-filled list.
        synchronized(widgetList) {
            widgetList.clear()
            widgetList.addAll(plugins)
        }
    }

    // 释放
    fun release() {
        // Returns at once if register was never called or release already ran; unregister errors
        // are logged and swallowed.
        val ctx = context ?: return
        try {
            ctx.unregisterReceiver(widgetReceiver)
        } catch (e: Exception) {
            Logger.e(TAG, "release unregister error: ${e.message}")
        }
        // With the context cleared, loadIconBitmap can still return cached icons but cannot decode
        // new ones.
        context = null
    }

    // 获取当前widget的图标
     fun getCurrentBitmap(): Bitmap? {
        val bean = getCurrentWidget() ?: return null
        return loadIconBitmap(bean)
    }

    // 获取当前时间满足的widget
     fun getCurrentWidget(): WidgetBean? {
        // Copying under the lock lets the time checks run without holding it; the first matching
        // entry in list order wins.
        val snapshot = synchronized(widgetList) { widgetList.toList() }
        return snapshot.firstOrNull { isTimeInRange(it.startTime, it.endTime) }
    }

     // 时间格式 HH:mm
     private val timeFormat = SimpleDateFormat("HH:mm", Locale.ROOT)
    // 按HH:mm字符串字典序比较当前时间是否在区间内，出错时返回false
    private fun isTimeInRange(startTime: String, endTime: String): Boolean {
        return try {
            val now = timeFormat.format(Date())
            // This is a plain string comparison of zero-padded HH:mm values. At 07:45 the window
            // 07:00–08:00 matches, and the end minute is inclusive.
            now >= startTime && now <= endTime
        } catch (e: Exception) {
            Logger.e(TAG, "isTimeInRange: e=${e.message}")
            false
        }
    }

    private val widgetReceiver = WidgetChangeReceiver()

    // 监听widget变更广播
    private inner class WidgetChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other action is ignored.
            if ("com.transsion.magazineservice.lockscreen.widget.changed" == intent.action) {
                Logger.i(TAG, "ACTION_LOCKSCREEN_WIDGET_CHANGED received")
                loadWidgetInfo()
            }
        }
    }

    private fun decodeBitmap(context: Context, path: String): Bitmap? {
        // content://
        if (path.startsWith("content://")) {
            return try {
                val uri = Uri.parse(path)
                val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                if (pfd == null) {
                    Logger.e(TAG, "decodeBitmap: openFileDescriptor null, path=$path")
                    return null
                }
                // use closes the descriptor after decoding, even when decoding throws.
                pfd.use {
                    val options = BitmapFactory.Options().apply {
                        inSampleSize = 1 // 不缩放
                    }
                    BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "decodeBitmap: content uri error, path=$path, e=${e.message}")
                null
            }
        }
        val file = File(path)
        // Existence and readability are checked separately so each failure gets its own log
        // message.
        if (!file.exists()) {
            Logger.e(TAG, "decodeBitmap: file not found, path=$path")
            return null
        }
        if (!file.canRead()) {
            Logger.e(TAG, "decodeBitmap: file not readable (permission denied), path=$path")
            return null
        }
        // 普通文件
        return try {
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
            }
            // decodeFile returns null for content it cannot decode. The caller then gets null, and
            // nothing is cached.
            BitmapFactory.decodeFile(path, options)
        } catch (e: Exception) {
            Logger.e(TAG, "decodeBitmap error: path=$path, e=${e.message}")
            null
        }
    }
    // 加载widget图标，优先取缓存
    private fun loadIconBitmap(widgetBean : WidgetBean): Bitmap? {
        if (widgetBean.localPath.isEmpty()) return null
        // The cache is read before the context check, so icons that are already decoded are still
        // served after release.
        bitmapCache.get(widgetBean.icon)?.let { return it }
        Logger.i(TAG, "path = ${widgetBean.localPath}")
        val ctx = context ?: run {
            Logger.e(TAG, "getBitmapForRibbonWidget: context is null")
            return null
        }
        val bitmap = decodeBitmap(ctx, widgetBean.localPath) ?: return null
        // The bitmap is cached under icon, not path, so a later bean with the same icon and a
        // different path gets this bitmap.
        bitmapCache.put(widgetBean.icon, bitmap)
        return bitmap
    }
    private class LockscreenBitmapCache : LruCache<String, Bitmap>(27) {
        /**
         * Each bitmap counts as 1, so the cache holds at most 27 bitmaps regardless of their
         * memory size.
         */
        override fun sizeOf(key: String, value: Bitmap): Int = 1
    }
    companion object
}
