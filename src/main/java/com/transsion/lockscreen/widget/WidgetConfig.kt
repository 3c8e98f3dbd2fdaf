package com.transsion.lockscreen.widget

/**
 * 锁屏插件与左滑插件配置
 */
data class WidgetConfig(
    val lockscreenPlugins: List<WidgetBean> = emptyList(),
    val leftSlidPlugins: List<WidgetBean> = emptyList()
)
