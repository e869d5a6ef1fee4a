package com.example.tanhuos.utils

/**
 * Codes of the EventMessages posted between screens.
 */
object EventCode {
    const val CHANGE_RADAR_CHANNEL = 1//雷达频道切换
    const val RADAR_LIST_SCROOL_TOP = 2//雷达列表回到顶部
    const val CHANNEL_LIST_CHANGE = 3//频道列表变化
    const val RADAR_SCROLL_STATUS = 4//雷达列表滚动状态
    const val HOME_UPDATE_CITY = 5//首页城市更新
    const val HIDE_CLOCK = 6//悬浮时钟关闭
}
