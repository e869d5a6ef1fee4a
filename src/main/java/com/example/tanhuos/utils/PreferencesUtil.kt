/*
 * Keeps the app's key-value settings in one private SharedPreferences file, named by the constant
 * below, behind typed getters and a single saver. Each typed getter hands its default to getValue,
 * which picks the SharedPreferences read by the default's runtime type, and the getter casts the
 * result back. saveValue picks the put call by the value's runtime type and writes with apply(),
 * so a later read in the same process already sees the new value.
 */
package com.example.tanhuos.utils

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtil {

    private const val name = "APP_Config"


    const val PUSH_DEVICE_ID = "device_id"//个推id
    const val TOKEN = "TOKEN"
    const val CHANNEL_EXPAND = "channel_expand"//渠道拓展数据
    const val REFRESH_TOKEN = "REFRESH_TOKEN"
    const val SHIELD_FIRST = "shield_first"//屏蔽置顶
    const val FLOAT_FIRST= "float_first"//置顶展示
    const val CLOCK_TYPE = "CLOCK_TYPE"//打卡图标
    const val CLOCK_SHOW = "clock_show"//系统通知栏显示打卡图标
    const val USER_LEVEL= "user_level"//用户等级
    const val USER_OLD_LEVEL= "user_old_lever"
    const val MONITOR_AUTO= "monitor_auto"
    const val MONITOR_INTERVAL= "monitor__interval"
    const val UUID= "uuid"
    const val EXPRESS_TIME= "express_time"
    const val SKIPCART = "bp_cart" //淘系体系是否跳转购物车
    const val BPCART="bp_cart"//是否闪购商品跳转购物车
    const val TMALLSKIPCART="bp_cart"//天猫跳转购物车
    const val USER_ID = "user_id"//用户id
    const val NIKE_ACCOUNT = "nike_account"//耐克账号
    const val NIKE_ACCOUNT_ID = "nike_account_id"//耐克账号
    const val DEVIATIONTIME= "deviation_time"
    const val BROWSER= "browser"
    const val BROWSER_NAME= "系统默认"
    const val USER_PHONE="user_phone"
    const val USER_PHONE_CODE="phone_code"
    const val HUAWEI_DEB="huawei_dev"
    const val TX_DEB="tx_dev"
    const val BEGIN_PUSH="begin_push"
    const val END_PUSH="end_push"
    const val SMS_SHARE_TIME="sms_share_time"
    const val TAOBAONEATRSALE="taobao_near_sale"

    const val WX_CODE="wx_code"

    /**
     * Opened on first access rather than when the object loads, so App.instance is only read once
     * a value is first needed; every later call reuses this instance.
     */
    private val prefs: SharedPreferences by lazy {
        App.instance.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * 根据传入默认值的类型, 获取相应类型的数据
     * @param key 键
     * @param default 默认值
     * @return 与默认值同类型的数据, 不支持的类型抛出 IllegalArgumentException
     */
    fun getValue(key: String, default: Any): Any {
        val result: Any = with(prefs) {
            // The default's type decides which read runs: getInt("x", 5) reads an Int. If the
            // value stored under that key has a different type, SharedPreferences throws
            // ClassCastException instead of returning the default.
            when (default) {
                is Int -> getInt(key, default)
                is String -> getString(key, default)!!
                is Long -> getLong(key, default)
                is Float -> getFloat(key, default)
                is Boolean -> getBoolean(key, default)
                else -> throw IllegalArgumentException("SharedPreferences 类型错误")
            }
        }
        return result
    }


    /**
     * The default's type fixes the branch taken in getValue, so the cast matches the value that
     * comes back.
     */
    fun getString(key: String, default: String = "") = getValue(key, default) as String

    fun getInt(key: String, default: Int = 0) = getValue(key, default) as Int

    fun getLong(key: String, default: Long = 0L) = getValue(key, default) as Long

    fun getBoolean(key: String, default: Boolean = false) = getValue(key, default) as Boolean

    fun getFloat(key: String, default: Float = 0f) = getValue(key, default) as Float

    fun saveValue(key: String, any: Any?) {
        with(prefs.edit()) {
            // A null value matches no branch and throws, so use remove to delete a key. A Double
            // is narrowed and stored as a Float, so read it back with getFloat.
            when (any) {
                is Long -> putLong(key, any)
                is Int -> putInt(key, any)
                is String -> putString(key, any)
                is Float -> putFloat(key, any)
                is Boolean -> putBoolean(key, any)
                is Double -> putFloat(key, any.toFloat())
                else -> throw IllegalArgumentException("SharedPreferences 类型错误")
            }
        }.apply()
    }

    fun clear() {
        // Empties only this settings file; the file behind PreferencesUtilCache is left untouched.
        prefs.edit().clear().apply()
    }

    /**
     * 清除指定的key
     */
    fun remove(key: String) {
        // Removing a key that was never stored changes nothing.
        prefs.edit().remove(key).apply()
    }


}
