/*
 * Drives SettingsActivity against the stub server. It checks the shown values: the shield count
 * from the server, the version, the saved phone and the default browser name. It also checks that
 * clearing removes the image cache and that each entry starts its screen. Last, removing the one
 * shielded item returns result 1001, after which settings reloads the count to 0.
 */
package com.example.tanhuos.user

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.idleUntil
import com.example.tanhuos.ui.settings.AboutActivity
import com.example.tanhuos.ui.settings.BrowserSettingActivity
import com.example.tanhuos.ui.settings.MessageActivity
import com.example.tanhuos.ui.settings.NoticeRepairActivity
import com.example.tanhuos.ui.settings.PhoneChangeActivity
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.ui.settings.ShieldListActivity
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun settingsShowValuesClearCacheOpenScreensAndReloadTheShieldCount() {
        // Saved before launch so the phone shows without waiting.
        PreferencesUtil.saveValue("user_phone", "13800001234")
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        idleUntil { text(R.id.settings_home_shield_num) == "1" }
        assertEquals(ToolUtil.getVersionName(), text(R.id.settings_home_about_num))
        assertEquals("13800001234", text(R.id.settings_home_phone))
        assertEquals("系统默认", text(R.id.settings_home_browser_name))

        // A file under cacheDir/img; clear must remove the whole img folder, not just its files.
        val cached = File(a.cacheDir, "img/a.png").apply { parentFile!!.mkdirs(); writeText("x") }
        a.findViewById<View>(R.id.settings_home_clear).performClick()
        assertFalse(cached.parentFile!!.exists())
        // Upload is only clicked here; nothing about it is asserted.
        a.findViewById<View>(R.id.settings_home_upload).performClick()

        mapOf(
            R.id.settings_home_about to AboutActivity::class.java,
            R.id.settings_home_browser to BrowserSettingActivity::class.java,
            R.id.settings_home_message to MessageActivity::class.java,
            R.id.settings_notice_repair to NoticeRepairActivity::class.java,
            R.id.settings_home_phone_btn to PhoneChangeActivity::class.java
        ).forEach { (id, screen) ->
            a.findViewById<View>(id).performClick()
            // nextStartedActivity consumes each intent, so each click is checked against its own
            // start.
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component!!.className)
        }

        a.findViewById<View>(R.id.settings_home_shield).performClick()
        // Shield opens for a result, and that request's intent launches the list.
        val request = shadowOf(a).nextStartedActivityForResult
        val shield = Robolectric.buildActivity(ShieldListActivity::class.java, request.intent).setup().get()
        val list = shield.findViewById<ListView>(R.id.plain_list)
        idleUntil { list.adapter?.count == 1 }
        list.performItemClick(null, 0, 0)
        idleUntil { list.adapter.count == 0 }
        // Robolectric does not pass results between separately built activities, so the code is
        // read here and delivered by hand below.
        assertEquals(1001, shadowOf(shield).resultCode)
        // Delivering 1001 with the request intent makes settings reload the count.
        shadowOf(a).receiveResult(request.intent, 1001, null)
        idleUntil { text(R.id.settings_home_shield_num) == "0" }
    }
}
