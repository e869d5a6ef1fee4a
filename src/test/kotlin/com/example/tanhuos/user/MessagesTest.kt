/*
 * Tests the message screens against the stub server. The root lists two groups, a group opens
 * MessageListActivity, and a message opens WebViewActivity with its title and URL. A link_url
 * extra makes the list start that web page itself. A second test calls MessageListAdpter.getTime
 * with timestamps built relative to the device clock.
 */
package com.example.tanhuos.user

import android.content.Intent
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.idleUntil
import com.example.tanhuos.ui.message.MessageListActivity
import com.example.tanhuos.ui.message.MessageListAdpter
import com.example.tanhuos.ui.message.MessageRootActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun groupsOpenTheirListAndAMessageLinkOpensTheWebPage() {
        // The groups load from the stub, so the count is polled.
        val root = Robolectric.buildActivity(MessageRootActivity::class.java).setup().get()
        val groups = root.findViewById<ListView>(R.id.plain_list)
        idleUntil { groups.adapter?.count == 2 }
        // Adapter items here are plain strings holding the group name and its unread count.
        assertEquals("系统消息  未读 2", groups.adapter.getItem(0))
        groups.performItemClick(null, 0, 0)
        val toList = shadowOf(root).nextStartedActivity
        assertEquals(MessageListActivity::class.java.name, toList.component!!.className)

        val list = Robolectric.buildActivity(MessageListActivity::class.java, toList).setup().get()
        assertEquals("系统消息", list.findViewById<TextView>(R.id.messgae_list_title).text.toString())
        val rows = list.findViewById<RecyclerView>(R.id.messgae_list_recyclerView)
        idleUntil { rows.childCount == 2 }
        // Reads row i's time text, where rows are the list's visible children.
        fun time(i: Int) = rows.getChildAt(i).findViewById<TextView>(R.id.message_list_item_time).text.toString()
        assertEquals("刚刚", time(0))
        assertEquals("12分钟前", time(1))
        rows.getChildAt(0).performClick()
        val toWeb = shadowOf(list).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, toWeb.component!!.className)

        val web = Robolectric.buildActivity(WebViewActivity::class.java, toWeb).setup().get()
        assertEquals("会员即将到期", web.findViewById<TextView>(R.id.web_view_title).text.toString())
        assertEquals("http://m.app.example/h5/vip.html", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // Copying toList keeps its extras and adds link_url; the list must then start the web page
        // with the same URL that the click used.
        val direct = Robolectric.buildActivity(MessageListActivity::class.java,
            Intent(toList).putExtra("link_url", "http://m.app.example/h5/vip.html")).setup().get()
        assertEquals(toWeb.getStringExtra("url"), shadowOf(direct).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun messageTimesAreRelativeThenDates() {
        val adapter = MessageListAdpter(listOf(), RuntimeEnvironment.getApplication())
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        fun ago(field: Int, n: Int) = format.format(Calendar.getInstance().apply { add(field, -n) }.time)
        // Five minutes ahead still reads as just now.
        assertEquals("刚刚", adapter.getTime(ago(Calendar.SECOND, -300)))
        // 150 s back gives 2 minutes, so minutes round down, and the .123 fraction is accepted.
        assertEquals("2分钟前", adapter.getTime(ago(Calendar.SECOND, 150) + ".123"))
        val lastYear = ago(Calendar.YEAR, 1)
        // A year back shows the timestamp itself: its first 16 characters, with dashes as slashes
        // and T as a space.
        assertEquals(lastYear.substring(0, 16).replace('-', '/').replace('T', ' '), adapter.getTime(lastYear))
        // The literal text null gives an empty string.
        assertEquals("", adapter.getTime("null"))
    }
}
