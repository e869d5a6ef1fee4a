/*
 * Gives callers one entry point for the backend calls. Each method packs its arguments into a
 * request object and returns a Promise built from it, typed with the parsed result and
 * ResponseError. The request objects, such as VerCodeRequest, take resolve and reject callbacks,
 * start the HTTP call through HttpHelps, and pass the outcome to one of them.
 */
package com.example.tanhuos.api

import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.api.model.ChannelClassData
import com.example.tanhuos.api.model.ChannelClassList
import com.example.tanhuos.api.model.RadarChannelListData
import com.example.tanhuos.api.model.RadarListData
import com.example.tanhuos.api.model.UserInfoData
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Api {
    const val BASE_API = "https://api.backend.example"
    const val BASE_SMS_API = "https://static.backend.example/system/67ce183cc854952db1f4ff" +
            "58f0703d88b0bbb0a6.json"

    /**
     * VerCodeRequest gives resolve to VerCodeSuccess, so the success result reaches the caller as
     * a string map.
     */
    fun getVerCode(userName: String, info: String): Promise<Map<String, String>, ResponseError> {
        return Promise(VerCodeRequest(userName, info))
    }

    /**
     * user_id and unionid may be null and are forwarded unchanged. The token response is left as a
     * raw JsonObject for the caller to read.
     */
    fun loginToken(
        phone: String,
        code: String,
        user_id: String?,
        unionid: String?
    ): Promise<JsonObject, ResponseError> {
        return Promise(LoginTokenRequest(phone, code, user_id, unionid))
    }

    fun getRadarChannelsBook(): Promise<RadarChannelListData, ResponseError> {
        // RadarChannelsBookRequest is referenced without arguments, so the same object serves
        // every call to this method.
        return Promise(RadarChannelsBookRequest)
    }

    fun getRadarChannelClass(): Promise<ChannelClassData, ResponseError> {
        return Promise(RadarChannelClassRequest)
    }

    /**
     * areaId and typeId are nullable and passed to ChannelListRequest exactly as given.
     */
    fun getChannelList(areaId: Int?, typeId: Int?): Promise<ChannelClassList, ResponseError> {
        return Promise(ChannelListRequest(areaId, typeId))
    }

    /**
     * pageNum and preview are strings that default to "1" and "0". radar_id may list several
     * radars in one request.
     */
    fun getRadarHistory(radar_id: List<String>, pageNum: String = "1", preview: String = "0"): Promise<RadarListData, ResponseError> {
        return Promise(RadarHistoryRequest(radar_id, pageNum, preview))
    }

    fun getUserInfo(): Promise<UserInfoData, ResponseError>{
        return Promise(UserInfoRequest)
    }

    fun getCalendarData(year: String, month: String, brand_ids: List<String>, isHot: Boolean): Promise<CalendarData, ResponseError> {
        return Promise(CalendarDataRequest(year, month, brand_ids, isHot))
    }

    /**
     * The Bp and JD lists come back as unparsed JsonArray values.
     */
    fun getBpList(radarId: String = ""): Promise<JsonArray, ResponseError>{
        return Promise(BpListRequest(radarId))
    }

    fun getJDList(radarId: String = ""): Promise<JsonArray, ResponseError>{
        return Promise(JDListRequest(radarId))
    }

    fun getTaobaoHistory(): Promise<JsonObject, ResponseError>{
        return Promise(TaobaoHistoryRequest)
    }

    fun getJDHistory(): Promise<JsonObject, ResponseError>{
        return Promise(JDHistoryRequest)
    }

    fun getLinkByString(input: String, platform: String, listType: String, radarId: String): Promise<JsonObject, ResponseError> {
        return Promise(LinkByStringRequest(input, platform, listType, radarId))
    }
}
