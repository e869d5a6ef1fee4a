package com.example.tanhuos.utils

import org.greenrobot.eventbus.EventBus

object EventBusUtils {
    /**
     * Posts an EventMessage on the default bus to every registered BaseActivity/BaseFragment.
     */
    fun post(code: Int, data: Any? = null) {
        EventBus.getDefault().post(EventMessage(code, data))
    }
}
