package com.example.tanhuos.ui.monitoring

/**
 * The monitor task that is running, kept while the app lives so that the home tool reopens
 * MonitorRuningActivity with the same extras. A rate of 0 means no task is kept.
 */
class FloatBallTask private constructor() {
    //扫描间隔(毫秒)
    var rate = 0L
    var aType = ""
    var itemId = ""
    var skuids: List<*> = listOf<String>()
    var lastVids: List<*> = listOf<String>()
    var sum = ""
    var info = ""
    var areaId = ""
    var isAuto = ""
    var aConfigString = ""

    companion object {
        private val task = FloatBallTask()
        fun instance(): FloatBallTask = task
    }
}
