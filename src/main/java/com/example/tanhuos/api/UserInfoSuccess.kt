package com.example.tanhuos.api

import com.example.tanhuos.api.model.UserInfoData
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson

// Parses the user info, caches level and phone data in preferences, then resolves.
internal class UserInfoSuccess(
    private val resolve: (UserInfoData) -> Unit): (String) -> Unit {

    override fun invoke(it: String) {
        // A malformed body makes Gson throw here, so nothing is saved and resolve is never called.
        val data = Gson().fromJson(it, UserInfoData::class.java)
        PreferencesUtil.saveValue("user_level", data.level)
        PreferencesUtil.saveValue("user_phone", data.phone)
        PreferencesUtil.saveValue("phone_code", data.phone_code)
        // Runs after the saves, so resolve sees the cached values.
        resolve(data)
    }
}
