/*
 * Holds one user's profile, which UserInfoSuccess fills from JSON with Gson, so property names
 * must match the JSON keys. Only birthday and remark are nullable, and level and source are
 * numbers held as Double.
 */
package com.example.tanhuos.api.model

data class UserInfoData(var begin_push: String, val create_time: String,
                         val device_id: String, var end_push: String,
                         val expire_time: String, var head_image: String,
                         val id: String, val last_login: String,
                         var level: Double, val music: Map<String, String>,
                         val name: String, val phone: String, var sex: String,
                         val shield_num: String, val sleep_time: String,
                         val source: Double, val birthday: String?, val remark: String?,
                         val phone_code: String)
