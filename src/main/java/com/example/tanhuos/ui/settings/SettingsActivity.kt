/*
 * Builds the settings screen: onCreate inflates the layout, binds every view in initView, attaches
 * click handlers in initEvent, then asks the server for the shield count. Most entries simply open
 * another activity, but the shield list is started for a result so that a 1001 result code reloads
 * the count. Cache clearing runs directly inside the click handler, deleting both cache
 * directories recursively. The browser name and phone number are read again in onResume, so
 * changes made on the pages opened from here appear on return.
 */
package com.example.tanhuos.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.tencent.bugly.beta.Beta
import java.io.File

/**
 * 设置页：各设置入口跳转、检查升级、清除缓存、退出登录，并显示屏蔽数量、浏览器和手机号。
 */
class SettingsActivity : BaseActivity() {
    private lateinit var backView: ImageButton
    private lateinit var messageButton: Button
    private lateinit var shieldButton: Button
    private lateinit var browserButton: Button
    private lateinit var clearButton: Button
    private lateinit var aboutButton: Button
    private lateinit var uploadButton: Button
    private lateinit var logoutButton: Button
    private lateinit var settings_home_browser_name: TextView
    private lateinit var shieldNumView: TextView
    private lateinit var repairView: View
    private lateinit var phoneBtnView: View
    private lateinit var phoneView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // initView must run first, because initEvent and the shield-count callback both use the
        // lateinit view fields, and reading them before assignment throws.
        initView()
        initEvent()
        initShieldNum()
    }

    private fun initView() {
        backView = findViewById(R.id.settings_home_back)
        messageButton = findViewById(R.id.settings_home_message)
        shieldButton = findViewById(R.id.settings_home_shield)
        browserButton = findViewById(R.id.settings_home_browser)
        clearButton = findViewById(R.id.settings_home_clear)
        aboutButton = findViewById(R.id.settings_home_about)
        uploadButton = findViewById(R.id.settings_home_upload)
        logoutButton = findViewById(R.id.settings_home_out)
        settings_home_browser_name = findViewById(R.id.settings_home_browser_name)
        shieldNumView = findViewById(R.id.settings_home_shield_num)
        repairView = findViewById(R.id.settings_notice_repair)
        phoneBtnView = findViewById(R.id.settings_home_phone_btn)
        phoneView = findViewById(R.id.settings_home_phone)
        // The version label has no field; it is written only once, here.
        findViewById<TextView>(R.id.settings_home_about_num).text = ToolUtil.getVersionName()
    }

    private fun initEvent() {
        backView.clickWithTrigger {
            finish()
        }
        logoutButton.clickWithTrigger {
        }
        clearButton.clickWithTrigger {
            clearAllCache()
        }
        aboutButton.clickWithTrigger {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        browserButton.clickWithTrigger {
            startActivity(Intent(this, BrowserSettingActivity::class.java))
        }
        shieldButton.clickWithTrigger {
            // Request code 1 is passed, but onActivityResult checks only the result code.
            startActivityForResult(Intent(this,ShieldListActivity::class.java),1)
        }
        messageButton.clickWithTrigger {
            startActivity(Intent(this, MessageActivity::class.java))
        }
        // 主动检查升级
        uploadButton.clickWithTrigger {
            Beta.checkUpgrade()
        }
        repairView.clickWithTrigger {
            startActivity(Intent(this, NoticeRepairActivity::class.java))
        }
        phoneBtnView.clickWithTrigger {
            startActivity(Intent(this, PhoneChangeActivity::class.java))
        }
    }

    // 清除内部缓存，外部存储已挂载时一并清除外部缓存
    private fun clearAllCache(context: Context = this) {
        deleteDir(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED){
            // externalCacheDir may be null; deleteDir treats null as already deleted.
            deleteDir(context.externalCacheDir)
        }
    }

    //递归删除目录
    private fun deleteDir(dir: File?): Boolean {
        // Children are deleted depth-first before their parent, since File.delete cannot remove a
        // non-empty directory.
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children!!.indices) {
                val success = deleteDir(File(dir, children[i]))
                // The first failed child stops the walk and returns false, leaving the remaining
                // siblings and this directory in place; clearAllCache ignores the result.
                if (!success) {
                    return false
                }
            }
        }
        // This removes a plain file or a directory emptied above; a null dir yields true.
        return dir?.delete() ?: true
    }

    private fun initShieldNum() {
        Api.getUserInfo()
                .success {
                    // The count is written only in the success callback; otherwise the view keeps
                    // its current text.
                    shieldNumView.text = it.shield_num.toString()
                }.setLifecycle(this)
    }

    // 每次回到页面时刷新当前浏览器名称和手机号
    override fun onResume() {
        super.onResume()
        // The same string is the key and the default, so the label shows that text when nothing is
        // stored under the key.
        settings_home_browser_name.text = PreferencesUtil.getString("系统默认","系统默认")
        phoneView.text = PreferencesUtil.getString("user_phone")
    }

    // 屏蔽列表页返回 1001 时重新加载屏蔽数量
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 1001) {
            // Reuses the onCreate request, so the shown count is reloaded from the server after
            // the shield list reports a change.
            initShieldNum()
        }
    }

}
