package com.example.tanhuos.ui.user

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.UserInfoData
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.lemon.LemonShoppingActivity
import com.example.tanhuos.ui.lemon.SigninActivity
import com.example.tanhuos.ui.message.MessageRootActivity
import com.example.tanhuos.ui.settings.SaleRemindActivity
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

class UserHomeActivity : BaseFragment() {
    private val timeData = arrayListOf<String>()
    var pvNoLinkOptions : OptionsPickerView<String>? = null
    lateinit var signTextView: TextView
    private lateinit var userTimeButton: Button
    private lateinit var userVipTipView: Banner<JsonArray, TextBannerAdapter>
    private lateinit var userVipView: ImageView
    private lateinit var userHornOffButton: Switch
    private lateinit var messageDot: TextView
    private lateinit var vipBuy: TextView
    private lateinit var userNameView: TextView
    private lateinit var userAvatarView: ImageView

    init {
        for (i in 0..23) {
            if (i < 10) {
                timeData.add("0${i}:00")
            } else {
                timeData.add("${i}:00")
            }
        }
    }

    private var userInfo: UserInfoData? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_user_home, container, false)

        root.findViewById<ImageButton>(R.id.user_home_message).clickWithTrigger {
            startActivity(Intent().setClass(context!!, MessageRootActivity::class.java))
        }

        signTextView = root.findViewById<TextView>(R.id.user_home_len_text)
        userAvatarView = root.findViewById<ImageView>(R.id.user_home_avatar)
        messageDot = root.findViewById(R.id.user_home_message_dot)
        userNameView = root.findViewById<TextView>(R.id.user_home_name)
        userVipView = root.findViewById<ImageView>(R.id.user_home_vip)
        userVipTipView = root.findViewById(R.id.user_home_vip_tip)
        userTimeButton = root.findViewById<Button>(R.id.user_home_time)
        userHornOffButton = root.findViewById<Switch>(R.id.user_home_horn_button)
        vipBuy = root.findViewById<TextView>(R.id.user_home_vip_buy)

        Api.getUserInfo().success {
            setViewData(it)
            initEvent(root)
        }.setLifecycle(this)

        HttpHelps.get().getJsonObject("/user/customize", hashMapOf("key" to "members_banner"))
            .success {
                val list = ArrayList<JsonElement>()
                val data = it.get("data").asJsonArray
                list.addAll(data)
                val adapter = TextBannerAdapter(list)
                userVipTipView.apply {
                    setAdapter(adapter)
                    setUserInputEnabled(false)
                    setIndicator(CircleIndicator(this@UserHomeActivity.context), false)
                    start()
                }
            }.setLifecycle(this)

        signTextView.clickWithTrigger {
            startActivity(Intent(activity, SigninActivity::class.java))
        }
        root.findViewById<View>(R.id.user_home_lemon_shopping).clickWithTrigger {
            startActivity(Intent(activity, LemonShoppingActivity::class.java))
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        getMessage()
        Api.getUserInfo().success() { user ->
            PreferencesUtil.saveValue("user_phone",user.phone)
            PreferencesUtil.saveValue("phone_code",user.phone_code)
            setViewData(user)
        }.setLifecycle(this)

        HttpHelps.get().getJsonObject("/points_mall/points_sign_in")
            .success(SignInStateCallback(this))
            .setLifecycle(this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (isDetached){
                return
            }
            if (this@UserHomeActivity.context == null){
                return
            }
            Api.getUserInfo().success() { user ->
               setViewData(user)
            }.setLifecycle(this)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setViewData(it: UserInfoData) {
        userInfo = it
        if (it.begin_push!="-1"){
            PreferencesUtil.saveValue("begin_push", it.begin_push)
            PreferencesUtil.saveValue("end_push", it.end_push)
        }
        if (it.head_image.isNotEmpty()) {
            Glide.with(this)
                .load(it.head_image).into(userAvatarView)
        }

        userNameView.text = it.name
        if (it.level > 0) {
            PreferencesUtil.saveValue("user_old_lever", it.level)
            userVipView.imageTintList = resources.getColorStateList(R.color.RedColor)
            vipBuy.text = "续费"
        } else {
            userVipView.imageTintList =
                resources.getColorStateList(R.color.GraryTooHeavyColor)
            vipBuy.text = "立即开通"
        }
        if (it.begin_push != "-1") {

            userTimeButton.visibility = View.VISIBLE
            userHornOffButton.isChecked = true
            if (it.begin_push == "0" && it.end_push == "0") {
                userTimeButton.text = "全天屏蔽"
            } else {
                var beginPush = it.begin_push
                var endPush = it.end_push
                if (beginPush.toInt() < 10) {
                    beginPush = "0${beginPush}"
                }
                if (endPush.toInt() < 10) {
                    endPush = "0${endPush}"
                }
                userTimeButton.text = "$endPush:00-$beginPush:00"
            }
        } else {
            userTimeButton.visibility = View.GONE
            userHornOffButton.isChecked = false
        }
    }

    private fun initEvent(root: View) {
        root.findViewById<LinearLayout>(R.id.user_home_info).clickWithTrigger {
            startActivityForResult(Intent().setClass(context!!, UserInfoActivity::class.java), 1)
        }
        root.findViewById<Button>(R.id.user_home_sale).clickWithTrigger {
            startActivityForResult(Intent().setClass(context!!, SaleRemindActivity::class.java), 1)
        }

        root.findViewById<Button>(R.id.user_home_help).clickWithTrigger {
            startActivity(Intent(context, HelpCenterRootActivity::class.java))
        }

        root.findViewById<Button>(R.id.user_home_setting).clickWithTrigger {
            startActivity(Intent(context, SettingsActivity::class.java))
        }

        userHornOffButton.setOnCheckedChangeListener { button, b ->
            if (userInfo != null) {
                if (userInfo!!.begin_push == "-1") {
                    val beginTime = PreferencesUtil.getString("begin_push", "-1")
                    val endTime = PreferencesUtil.getString("end_push", "-1")
                    if (beginTime == "-1" || endTime == "-1") {
                        showTimeAlter(20, 8)
                    } else {
                        setPushTime(endTime, beginTime)
                    }
                } else {
                    setPushTime("-1", "-1")
                }
            }
        }
        userTimeButton.clickWithTrigger {
            if (userInfo != null) {
                showTimeAlter(userInfo!!.end_push.toInt(), userInfo!!.begin_push.toInt())
            }
        }
        root.findViewById<RelativeLayout>(R.id.user_home_members).clickWithTrigger {
            if (userInfo != null) {
                startActivity(Intent(context!!, BuyActivity::class.java))
            }
        }
    }

    fun getMessage() {
        HttpHelps.get().get("/user/message").success {
            val list = (it as Map<String, Any>)["data"] as MutableList<Map<String, Any>>
            var un = 0
            list.forEach {
                un += (it.get("unread") as Double).toInt()
            }
            if (un > 0) {
                messageDot.visibility = View.VISIBLE
            } else {
                messageDot.visibility = View.INVISIBLE
            }
        }.error {

        }.setLifecycle(this)
    }


    internal fun setPushTime(begin: String, end: String) {

        // The server fields take the parameters swapped: begin_push gets end, end_push gets begin
        val data = HashMap<String, String>().apply {
            this["begin_push"] = end
            this["end_push"] = begin
        }
        HttpHelps.get().put_json("/user/", data).success {
            if (userInfo != null) {
                userInfo!!.begin_push = end
                userInfo!!.end_push = begin
                setViewData(userInfo!!)
                PreferencesUtil.saveValue("user_phone",userInfo!!.phone)
            }
        }.setLifecycle(this)
    }

    private fun showTimeAlter(begin: Int, end: Int) {
        if (pvNoLinkOptions == null) {
            pvNoLinkOptions = OptionsPickerBuilder(
                context
            ) { options1, option2, options3, v ->
                setPushTime(options1.toString(), options3.toString())
            }.setLayoutRes(
                R.layout.pickerview_custom_options, TimeAlterLayoutCallback(this)
            ).build()
            pvNoLinkOptions?.setNPicker(timeData,
                listOf<String>("至"),
                timeData)
        }
        pvNoLinkOptions?.setSelectOptions(begin, 0, end)
        pvNoLinkOptions?.show()
    }
}
