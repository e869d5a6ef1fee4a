/*
 * Confirms and then resets a header countdown. Invoked with a LinearLayout, it shows a bottom list
 * window with a confirm item and a cancel button. Only the confirm action changes state: it clears
 * the adapter's timer flag, stops the countdown text animation and switches the header back to its
 * configuration layout. Because itemView is a Ref.ObjectRef, the views are looked up from whatever
 * view it holds when confirm is tapped.
 */
package com.example.tanhuos.ui.taobao

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.IosBottomListWindow
import com.example.tanhuos.ui.view.TimerTextView
import kotlin.jvm.internal.Ref
import android.widget.TextView

internal class RestartClickCallback(
    private val adapter: TaoBaoSkipAdpter,
    private val itemView: Ref.ObjectRef<View>
) :
    (LinearLayout) -> Unit {
        override fun invoke(view: LinearLayout) {
            //二次确认对话框
            val windows = IosBottomListWindow(
                adapter.context as Activity
            )
            windows.setTitle("是否重置跳转？")
                .setItem("确定",
                    adapter.context!!.resources.getColor(R.color.RedColor))
                {
                    // The flag is cleared before the views change, so adapter code that checks
                    // isStartTimer sees the countdown as stopped.
                    adapter.isStartTimer = false
                    //文字倒计时效果停止
                    itemView.element.findViewById<TimerTextView>(R.id.taobao_skip_header_down_time_text)
                        .setStartAnimation(false)
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_config).visibility =
                        View.VISIBLE
                    // INVISIBLE, not GONE, keeps the hidden sections' space, so the header does
                    // not shift when the sections swap.
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_down_time).visibility =
                        View.INVISIBLE
                    itemView.element.findViewById<TextView>(R.id.taobao_skip_header_start_task).visibility =
                        View.VISIBLE
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_restart).visibility =
                        View.INVISIBLE
                }.setCancelButton("取消",
                    adapter.context!!.resources.getColor(R.color.BlackColor)
                ).show()
        }
    }
