/*
 * Offers the same typed read and write helpers as PreferencesUtil, but over a separate private
 * SharedPreferences file. Its keys therefore never share values with the main settings, even where
 * a key string such as "bp_cart" or "taobao_near_sale" matches one there. Values go in through
 * saveValue and come out through the getter for their stored type, and clear wipes only this file.
 */
package com.example.tanhuos.utils

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtilCache {

    const val JD_NEAR_SALE = "jd_near_sale"//京东附近商品
    const val TAOBAO_NEAR_SALE = "taobao_near_sale"//淘宝附近商品
    const val JD_HISTORY = "jd_history"//京东历史节点记录
    const val TAOBAO_HISTORY = "taobao_history"//淘宝历史节点记录
    const val BPCART="bp_cart"//淘宝体系闪购跳转购物车

    /**
     * Created lazily on first use; its file name differs from PreferencesUtil's, which is what
     * keeps the two stores apart.
     */
    private val prefs: SharedPreferences by lazy {
        App.instance.getSharedPreferences("APP_CONFIG_CACHE", Context.MODE_PRIVATE)
    }

    /**
     * 根据传入默认值的类型, 获取相应类型的数据
     * @param key 键
     * @param default 默认值
     * @return 与默认值同类型的数据, 不支持的类型抛出 IllegalArgumentException
     */
    fun getValue(key: String, default: Any): Any {
        val result: Any = with(prefs) {
            // Example: getLong(JD_HISTORY) passes 0L, takes the Long branch and returns 0 when
            // nothing has been stored.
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


    fun getString(key: String, default: String = "") = getValue(key, default) as String

    fun getInt(key: String, default: Int = 0) = getValue(key, default) as Int

    fun getLong(key: String, default: Long = 0L) = getValue(key, default) as Long

    fun getBoolean(key: String, default: Boolean = false) = getValue(key, default) as Boolean

    fun getFloat(key: String, default: Float = 0f) = getValue(key, default) as Float

    fun saveValue(key: String, any: Any?) {
        with(prefs.edit()) {
            // Null or an unsupported type throws inside this block, before apply() runs, so
            // nothing is written.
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
        // Only this cache file is emptied.
        prefs.edit().clear().apply()
    }

    /**
     * 清除指定的key
     */
    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }


}
