/*
 * Turns JSON text into WidgetBean lists with fastjson, and back again. The input is either a bare
 * array or an object holding separate lock-screen and left-slide arrays. Empty or malformed input
 * yields empty results instead of an exception.
 */
package com.transsion.lockscreen.widget

import com.alibaba.fastjson.JSON
import log.Logger

/**
 * 锁屏插件 Bean 的 JSON 解析
 */
object WidgetBeanParser {
    // 解析锁屏widget列表
    fun parseWidgets(json: String?): List<WidgetBean> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            Logger.i("WidgetBeanParser", "parseLockscreenWidgets json: $json")
            // A null result from parseArray is also mapped to an empty list.
            JSON.parseArray(json, WidgetBean::class.java) ?: emptyList()
        } catch (e: Exception) {
            Logger.e("WidgetBeanParser", "parseLockscreenWidgets error: ${e.message}")
            emptyList()
        }
    }
    // widget列表转JSON
    fun toJson(list: List<WidgetBean>): String = JSON.toJSONString(list)
    // 解析锁屏插件与左滑插件配置
    fun parseWidgetConfig(json: String?): WidgetConfig {
        if (json.isNullOrBlank()) return WidgetConfig()
        return try {
            Logger.i("WidgetBeanParser", "parseWidgetConfig json: $json")
            val root = JSON.parseObject(json)
            // A missing key gives an empty list for that side only. Each array is serialized again
            // and then parsed as WidgetBean.
            val lockscreen = root.getJSONArray("lockscreenPlugin")
                ?.let { JSON.parseArray(it.toJSONString(), WidgetBean::class.java) } ?: emptyList()
            val leftSlid = root.getJSONArray("leftSlidePlugin")
                ?.let { JSON.parseArray(it.toJSONString(), WidgetBean::class.java) } ?: emptyList()
            WidgetConfig(lockscreenPlugins = lockscreen, leftSlidPlugins = leftSlid)
        } catch (e: Exception) {
            Logger.e("WidgetBeanParser", "parseWidgetConfig error: ${e.message}")
            WidgetConfig()
        }
    }
}
