/*
 * Lets the user set up monitoring for one product, choosing scan interval, manual or automatic
 * buying and a region, then starts MonitorRuningActivity with those choices and the incoming
 * extras. onCreate loads the saved interval and buy mode, fills the product card from the JSON
 * "info" extra and wires the click handlers. showPopView changes rate, and showConfigAlter writes
 * the chosen buy mode or region into its TextView. At submit the visible labels are read back to
 * derive areaId and isAuto. onResume keeps the switch in step with whether AutoBuyService has an
 * instance.
 */
package com.example.tanhuos.ui.monitoring

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.example.tanhuos.AutoBuyService
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

@Suppress("DEPRECATION")
class MonitoringConfigActivity : BaseActivity() {

    /**
     * Membership level, filled by getUserLevel at the end of onCreate. It is read only later,
     * inside click handlers, where it gates the 0.3s interval and the region picker.
     */
    var level = 0
    /**
     * Rebuilt on every showConfigAlter call, so it only ever holds the most recently shown picker.
     */
    var pvNoLinkOptions: OptionsPickerView<String>? = null

    //购买方式与频率配置
    private var buyRow: Int = 0
    /**
     * Picker rows for buy mode. Index 0 is the label that the submit handler checks to send "0"
     * for isAuto.
     */
    private var buyList: MutableList<String> = arrayListOf("手动", "自动")
    var rate:Double = PreferencesUtil.getString("monitor__interval", "10").toDouble()
    //地区配置
    var areaRow: Int = 0
    /**
     * Each entry is a one-key map from displayed label to the id sent as areaId. At submit, the
     * label shown on screen is matched against these keys.
     */
    private var areaList:MutableList<Map<String, String>> = arrayListOf(
        mapOf("不选择地区" to "0"),
        mapOf("北京" to "110101"),
        mapOf("上海" to "310101"),
        mapOf("天津" to "120101"),
        mapOf("重庆" to "500101"),
        mapOf("河北" to "130102"),
        mapOf("山西" to "140105"),
        mapOf("河南" to "410102"),
        mapOf("辽宁" to "210102"),
        mapOf("吉林" to "220102"),
        mapOf("黑龙江" to "230102"),
        mapOf("内蒙古" to "150102"),
        mapOf("江苏" to "320102"),
        mapOf("山东" to "370102"),
        mapOf("安徽" to "340102"),
        mapOf("浙江" to "330102"),
        mapOf("福建" to "350102"),
        mapOf("湖北" to "420102"),
        mapOf("湖南" to "430102"),
        mapOf("广东" to "440103"),
        mapOf("广西" to "450102"),
        mapOf("江西" to "360102"),
        mapOf("四川" to "510104"),
        mapOf("海南" to "460105"),
        mapOf("贵州" to "520102"),
        mapOf("云南" to "530102"),
        mapOf("西藏" to "540102"),
        mapOf("陕西" to "610102"),
        mapOf("甘肃" to "620102"),
        mapOf("青海" to "630102"),
        mapOf("宁夏" to "640104"),
        mapOf("新疆" to "650102"),
    )


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitoring_config)
        setStatusBarColor(true)
        //返回
        findViewById<ImageButton>(R.id.monitoring_config_back).clickWithTrigger {
            finish()
        }
        if ((rate == 0.3) && (PreferencesUtil.getFloat("user_level") == 0f)) {
            rate = 10.0
        }
        // Only the label follows the saved flag. buyRow stays 0, so the picker still opens on the
        // first row.
        if (PreferencesUtil.getBoolean("monitor_auto", false)) {
            findViewById<TextView>(R.id.monitoring_config_buy).text = "自动"
        } else {
            findViewById<TextView>(R.id.monitoring_config_buy).text = "手动"
        }
        // Strips ".0" from the printed double. For example, 10.0 prints as "10.0" and shows as
        // "10s扫描1次", while 0.3 stays "0.3".
        findViewById<TextView>(R.id.monitoring_config_rate).text = "${rate.toString().replace(".0", "")}s扫描1次"
        //商品信息
        val info = intent.getStringExtra("info")
        // Parsed as a generic map. A key missing from the JSON shows as the text "null" through
        // the string templates below.
        val infoMap : Map<*, *> = Gson().fromJson(info, Map::class.java)
        findViewById<TextView>(R.id.monitoring_config_item_title).text = "${infoMap["name"]}"
        findViewById<TextView>(R.id.monitoring_config_item_desc).text = "${infoMap["desc"]}"
        Glide.with(this).load("${infoMap["img"]}").into(findViewById<ImageView>(R.id.monitoring_config_item_img))
        //频率
        findViewById<LinearLayout>(R.id.monitoring_config_rate_layout).clickWithTrigger {
            showPopView()
        }
        //购买方式
        findViewById<LinearLayout>(R.id.monitoring_config_buy_layout).clickWithTrigger {
           showConfigAlter(buyRow, 1)
        }
        //地区
        findViewById<LinearLayout>(R.id.monitoring_config_area_layout).clickWithTrigger {
            // level is read at tap time, after onCreate has filled it.
            if (level > 0) {
                showConfigAlter(areaRow, 2)
            } else {
                ToolUtil.showPopView(
                    this,
                    R.mipmap.rader_icon_tips3_nor,
                    "开通TAN会员，开启更多专属特权！",
                    "去开通",
                    {
                        startActivityForResult(Intent(this, BuyActivity::class.java), 1002)
                    })
            }
        }
        //辅助模拟点击
        findViewById<Switch>(R.id.monitoring_config_auto_permissions).clickWithTrigger {
            //打开无障碍设置
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            // The switch only opens system settings. Its checked state is set again in onResume
            // when the user returns.
            startActivityForResult(intent, 1005)
        }
        // Type "1" gets one button style and icon; any other value, including a missing extra,
        // gets the other.
        if (intent.getStringExtra("type") == "1") {
            findViewById<TextView>(R.id.monitoring_config_create).setBackgroundResource(R.drawable.shape_taobao_22dp)
            findViewById<ImageView>(R.id.input_header_search_img).setImageResource(R.mipmap.button_icon_taobao)
        } else {
            findViewById<TextView>(R.id.monitoring_config_create).setBackgroundResource(R.drawable.shape_tmall_22dp)
            findViewById<ImageView>(R.id.input_header_search_img).setImageResource(R.mipmap.button_icon_tmall)
        }
        //开始监控
        findViewById<TextView>(R.id.monitoring_config_create).clickWithTrigger {
            // These extras are read again at tap time and forwarded unchanged to the next screen.
            val type = intent.getStringExtra("type")
            val itemId = intent.getStringExtra("itemId")
            val info = intent.getStringExtra("info")
            val skuids = intent.getStringExtra("skuids")
            val lastVids = intent.getStringExtra("lastVids")
            val sum = intent.getStringExtra("sum")
            val rateStr = rate.toString()

            // Example: a displayed "上海" yields "310101". If the label matches no key, such as text
            // the layout shows before any pick, areaId is sent as "".
            var areaId = ""
            for (item in areaList) {
                if (findViewById<TextView>(R.id.monitoring_config_area).text.toString() == item.keys.first()) {
                    areaId = item.values.first()
                    break
                }
            }
            // Only the exact "手动" label gives "0"; any other text gives "1".
            var buyStr = "0"
            if (findViewById<TextView>(R.id.monitoring_config_buy).text.toString() == "手动") {
                buyStr = "0"
            } else {
                buyStr = "1"
            }
            // Summary built from the visible labels, e.g. "频率:10s扫描1次 地区:北京".
            val showStr = "频率:${findViewById<TextView>(R.id.monitoring_config_rate).text} 地区:${findViewById<TextView>(R.id.monitoring_config_area).text}"
            val monitorRuningIntent = Intent(this, MonitorRuningActivity::class.java)
            monitorRuningIntent.putExtra("type",type)
            monitorRuningIntent.putExtra("itemId",itemId)

            monitorRuningIntent.putExtra("skuids",skuids)
            monitorRuningIntent.putExtra("lastVids",lastVids)
            monitorRuningIntent.putExtra("sum",sum)

            monitorRuningIntent.putExtra("info",info)
            monitorRuningIntent.putExtra("rate",rateStr)
            monitorRuningIntent.putExtra("areaId",areaId)
            monitorRuningIntent.putExtra("isAuto",buyStr)
            monitorRuningIntent.putExtra("configString",showStr)
            startActivityForResult(monitorRuningIntent, 1)
        }
        // Runs last, so level stays 0 for the whole of onCreate; only the later clicks see the
        // real value.
        getUserLevel()
    }

    //获取会员等级
    fun getUserLevel() {
        // The stored float is truncated to an Int, so 1.9 becomes 1. Any value from 1 up counts as
        // a member in the level checks.
        level = PreferencesUtil.getFloat("user_level").toInt()
    }

    //频率弹框
    fun showPopView() {
        // Hides the soft keyboard before the dialog opens.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view = window.peekDecorView()
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        val ratePopView = LayoutInflater.from(this).inflate(R.layout.monitoring_rate_pop,null, false)
        val holder = ViewHolder(ratePopView)
        val rate05Layout: LinearLayout = ratePopView.findViewById(R.id.monitoring_rate_05)
        val rate1Layout: LinearLayout = ratePopView.findViewById(R.id.monitoring_rate_1)
        val rate3Layout: LinearLayout = ratePopView.findViewById(R.id.monitoring_rate_3)
        val rate5Layout: LinearLayout = ratePopView.findViewById(R.id.monitoring_rate_5)
        val rate10Layout: LinearLayout = ratePopView.findViewById(R.id.monitoring_rate_10)
        val rate30Layout: LinearLayout = ratePopView.findViewById(R.id.monitoring_rate_30)
        // Declared first so each option's lambda can capture it and dismiss the dialog.
        var dialog: DialogPlus? = null
        dialog = DialogPlus.newDialog(this)
            .setContentHolder(holder)
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent)
            .create()
        // Members get the 0.3s interval. For anyone else the dialog closes, rate stays as it was,
        // and the membership prompt appears 1000 ms later.
        rate05Layout.clickWithTrigger {
            dialog?.dismiss()
            if (level > 0) {
                rate = 0.3
                findViewById<TextView>(R.id.monitoring_config_rate).text = "0.3s扫描1次"
            } else {
                Handler().postDelayed({
                    ToolUtil.showPopView(
                        this,
                        R.mipmap.rader_icon_tips3_nor,
                        "开通TAN会员，开启更多专属特权！",
                        "去开通",
                        {
                            startActivityForResult(Intent(this, BuyActivity::class.java), 1002)
                        })
                }, 1000)
            }
        }
        rate1Layout.clickWithTrigger {
            dialog?.dismiss()
            rate = 1.0
            findViewById<TextView>(R.id.monitoring_config_rate).text = "1s扫描1次"
        }
        rate3Layout.clickWithTrigger {
            dialog?.dismiss()
            rate = 3.0
            findViewById<TextView>(R.id.monitoring_config_rate).text = "3s扫描1次"
        }
        rate5Layout.clickWithTrigger {
            dialog?.dismiss()
            rate = 5.0
            findViewById<TextView>(R.id.monitoring_config_rate).text = "5s扫描1次"
        }
        rate10Layout.clickWithTrigger {
            dialog?.dismiss()
            rate = 10.0
            findViewById<TextView>(R.id.monitoring_config_rate).text = "10s扫描1次"
        }
        rate30Layout.clickWithTrigger {
            dialog?.dismiss()
            rate = 30.0
            findViewById<TextView>(R.id.monitoring_config_rate).text = "30s扫描1次"
        }
        // Tapping the pop-up's own background closes it without changing rate.
        ratePopView.clickWithTrigger {
            dialog?.dismiss()
        }
        dialog.show()
    }
    //配置信息弹框
    fun showConfigAlter(row:Int, config: Int) {
        // Picker rows are rebuilt on every call: buyList for config 1, the area labels in areaList
        // order for config 2.
        var list = arrayListOf<String>()
        if (config == 1) {
            list.addAll(buyList)
        } else if (config == 2) {
            for (item in areaList) {
                list.add(item.keys.first())
            }
        }
        // Only the middle column is filled, so options2 is the chosen index into list and options1
        // and options3 are ignored.
        pvNoLinkOptions = OptionsPickerBuilder(this
        ) { options1: Int, options2: Int, options3: Int, v: View? ->
            if (config == 1) {
                buyRow = options2
                findViewById<TextView>(R.id.monitoring_config_buy).text = list[options2]
            } else if (config == 2) {
                areaRow = options2
                findViewById<TextView>(R.id.monitoring_config_area).text = list[options2]
            }
        }.setLayoutRes(R.layout.pickerview_taobao_brand_options , ConfigAlterListener(this)).build()
        pvNoLinkOptions?.setNPicker(emptyList(), list, emptyList())
        // Opens the middle column on row, the index saved from the last pick.
        pvNoLinkOptions?.setSelectOptions(0, row, 0)
        pvNoLinkOptions?.show()
    }

    /**
     * Also runs when returning from accessibility settings. The switch is checked exactly when
     * AutoBuyService.getInstance() is non-null.
     */
    override fun onResume() {
        super.onResume()
        //判断是否开启模拟点击
        if (AutoBuyService.getInstance() != null) {
            findViewById<Switch>(R.id.monitoring_config_auto_permissions).isChecked = true
        } else {
            findViewById<Switch>(R.id.monitoring_config_auto_permissions).isChecked = false
        }
    }

}
