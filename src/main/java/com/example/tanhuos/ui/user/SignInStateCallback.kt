package com.example.tanhuos.ui.user

import com.google.gson.JsonObject

/**
 * Shows the sign-in state of /points_mall/points_sign_in in the user tab.
 */
internal class SignInStateCallback(private val fragment: UserHomeActivity) : (JsonObject) -> Unit {
    override fun invoke(it: JsonObject) {
        val data = it["data"].asJsonObject
        fragment.signTextView.text = if (data["is_sign"].asBoolean) "已签到${data["days"].asInt}天" else "去签到"
    }
}
