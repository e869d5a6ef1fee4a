package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import com.example.tanhuos.R
import com.google.gson.Gson

/**
 * The item screen of the timed skip (extras itemId, type, public_time): the chosen option and
 * quantity go on to TaoBaoSkipActivity, as TaoBaoSkipJDInfoActivity does for JD.
 */
class TaoBaoSkipInfoActivity : TaoBaoInfoActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        next.text = "定时跳转"
        next.setBackgroundResource(R.drawable.shape_red_22dp)
    }

    // the skip screen's cart: "2" Taobao, "3" Tmall
    override fun cartType() = if (type == "2") "3" else "2"

    override fun onNext() {
        val intent = Intent(this, TaoBaoSkipActivity::class.java)
        intent.putExtra("type", type)
        intent.putExtra("resultArray", Gson().toJson(listOf(chosen())))
        intent.putExtra("public_time", this.intent.getStringExtra("public_time"))
        startActivityForResult(intent, 1)
    }
}
