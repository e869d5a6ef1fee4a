package com.example.tanhuos.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object SkipUtil {

    /**
     * Opens a product. links are tried in order: the first one an installed app (Taobao, JD, a
     * browser) can open is opened; with none, the first web link (else the first link) is tried,
     * and a toast tells when nothing can open it.
     * Every skip type opens its links this way.
     */
    fun skip(type: String, links: List<String>, context: Context) {
        val intents = links.map {
            Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val intent = intents.firstOrNull { it.resolveActivity(context.packageManager) != null }
            ?: intents.firstOrNull { it.data?.scheme?.startsWith("http") == true }
            ?: intents.firstOrNull()
            ?: return
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToolUtil.makeToast(context, "无法打开链接").show()
        }
    }

    /**
     * The JD product page of a sku, or of the sku in a JD product link.
     */
    fun getJingdongLink(text: String): String {
        val sku = Regex("(\\d+)(\\.html)?$").find(text.substringBefore("?"))?.groupValues?.get(1) ?: text
        return "https://item.m.jd.com/product/$sku.html"
    }
}
