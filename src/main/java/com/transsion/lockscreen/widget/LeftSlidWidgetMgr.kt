/*
 * Holds two in-memory WidgetBean lists, the lock-screen widgets and the left-slide widgets, plus
 * the set of all their icons. getCurrentBitmap copies the lock-screen list, picks the first entry
 * whose time window covers the current minute, and decodes that entry's image file, keeping up to
 * ten bitmaps keyed by icon. Each list has its own lock, and readers work on copies, so no lock is
 * held while times are checked or images are decoded.
 */
package com.transsion.lockscreen.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import log.Logger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 锁屏左滑widget管理
 */
object LeftSlidWidgetMgr {
    // 缓存的锁屏widget
    private val cachedWidgets = mutableListOf<WidgetBean>()

    // 左滑插件列表，这里只保存info不加载图片
    private val leftSlidWidgets = mutableListOf<WidgetBean>()

    // widget图标缓存，以icon为key
    private val bitmapCache = LeftSlidBitmapCache()
    
    // 锁屏插件与左滑插件的全部图标
    @Volatile
    var visibleIcons = setOf<String>()
        private set

    // 获取当前时间段内widget的图片
    fun getCurrentBitmap(): Bitmap? {
        val bean = getCurrentWidget() ?: return null
        return loadIconBitmap(bean)
    }

    // 获取时间满足的锁屏widget
    fun getCurrentWidget(): WidgetBean? {
        // Entries are tried in list order, so when windows overlap the earlier entry wins; an
        // empty list gives null.
        return copyCachedWidgets().firstOrNull { isTimeInRange(it.startTime, it.endTime) }
    }

    // 加载widget图标，优先取缓存
    private fun loadIconBitmap(widgetBean : WidgetBean): Bitmap? {
        if (widgetBean.localPath.isEmpty()) return null
        // The cache is keyed by icon, not by path, so two beans with the same icon share one
        // bitmap even if their localPath differs.
        bitmapCache.get(widgetBean.icon)?.let { return it }
        val bitmap = decodeBitmap(widgetBean.localPath) ?: return null
        bitmapCache.put(widgetBean.icon, bitmap)
        return bitmap
    }

     // 时间格式 HH:mm
     private val timeFormat = SimpleDateFormat("HH:mm", Locale.ROOT)
    // 按HH:mm字符串字典序比较当前时间是否在区间内，出错时返回false
    private fun isTimeInRange(startTime: String, endTime: String): Boolean {
        return try {
            // SimpleDateFormat is not thread-safe, so the shared instance is locked while
            // formatting.
            val now = synchronized(timeFormat) { timeFormat.format(Date()) }
            // This works because both sides are zero-padded HH:mm. At 09:30 the window 08:00–18:00
            // matches, and the end minute is inclusive. A window whose start is after its end,
            // such as 22:00–06:00, matches no time.
            now >= startTime && now <= endTime
        } catch (e: Exception) {
            Logger.e("LeftSlidWidgetMgr", "isTimeInRange: e=${e.message}")
            false
        }
    }

    private fun copyCachedWidgets(): List<WidgetBean> = synchronized(cachedWidgets) {
        cachedWidgets.toList()
    }

    private fun setCachedWidgets(newList: List<WidgetBean>) {
        synchronized(cachedWidgets) {
            cachedWidgets.clear()
            cachedWidgets.addAll(newList)
        }
    }

    private fun decodeBitmap(path : String): Bitmap? {
        val file = File(path)
        if (!file.exists()) {
            Logger.e("LeftSlidWidgetMgr", "decodeBitmap: file not found, path=$path")
            return null
        }
        if (!file.canRead()) {
            Logger.e("LeftSlidWidgetMgr", "decodeBitmap: file not readable, path=$path")
            return null
        }
        return try {
            // A sample size of 2 halves both width and height, so a 200×200 image decodes to
            // 100×100, a quarter of the pixels.
            val options = BitmapFactory.Options().apply { inSampleSize = 2 }
            BitmapFactory.decodeFile(path, options)
        } catch (e: Exception) {
            Logger.e("LeftSlidWidgetMgr", "decodeBitmap: path=${path} ,e=${e.message}")
            null
        }
    }
    private class LeftSlidBitmapCache : LruCache<String, Bitmap>(10) {
        /**
         * Each entry counts as 1, so the capacity of 10 means at most ten bitmaps, with the least
         * recently used evicted first.
         */
        override fun sizeOf(key: String, value: Bitmap): Int = 1
    }

    // 更新缓存的锁屏widget
    fun updateWidgets(widgets : List<WidgetBean>) { setCachedWidgets(widgets) }

    /**
     * 更新左滑插件列表
     */
    fun setLeftSlidWidgets(widgets: List<WidgetBean>) {
        synchronized(leftSlidWidgets) {
            leftSlidWidgets.clear()
            leftSlidWidgets.addAll(widgets)
        }
    }

    /**
     * 更新全部可见图标：锁屏插件 + 左滑插件
     */
    fun mergeIcons(lockscreenWidgets: List<WidgetBean>, leftSlidWidgets: List<WidgetBean>) {
        // Duplicate icons from the two lists collapse into one entry. This reads only its
        // arguments, not the stored lists.
        visibleIcons = (lockscreenWidgets + leftSlidWidgets).map { it.icon }.toSet()
    }

    /**
     * 获取左滑插件列表的副本
     */
    fun getLeftSlidWidgets(): List<WidgetBean> = synchronized(leftSlidWidgets) {
        leftSlidWidgets.toList()
    }
}
