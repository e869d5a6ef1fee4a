/*
 * Gives fragments an opt-in EventBus subscription: registering in onCreate and unregistering in
 * onDestroy when isRegisteredEventBus returns true.
 */
package com.example.tanhuos.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the tab fragments; receives EventMessages like BaseActivity.
 */
open class BaseFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isRegisteredEventBus()) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * isRegisteredEventBus must give the same answer here as in onCreate, so that each
     * registration is undone exactly once.
     */
    override fun onDestroy() {
        if (isRegisteredEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    open fun isRegisteredEventBus(): Boolean = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessage(event: EventMessage) {
    }
}
