/*
 * Holds executors for Promises. Each one, invoked with resolve and reject, sends one request
 * through HttpHelps and turns the answer into its model type before calling resolve, while a
 * ResponseError goes straight to reject. Most ask for the whole answer with getJsonObject and take
 * its "data" member, read by Gson into a model class or passed on as a JSON tree.
 * LoginTokenRequest instead posts and re-encodes the already parsed data as a JsonObject.
 * Executors with parameters are classes; those without are singleton objects. The VerCode classes
 * at the end are callbacks, not executors.
 */
package com.example.tanhuos.api

import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.api.model.ChannelClassData
import com.example.tanhuos.api.model.ChannelClassList
import com.example.tanhuos.api.model.RadarChannelListData
import com.example.tanhuos.api.model.RadarListData
import com.example.tanhuos.api.model.UserInfoData
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/*
 * The executors of the Api promises: each sends its request through HttpHelps and resolves with
 * the answer's data read into the Api function's type.
 */

/** Reads the data of a whole answer into the given model class. */
private fun <T> JsonObject.read(type: Class<T>): T = Gson().fromJson(this["data"], type)

/**
 * user_id and unionid may be null, and HttpHelps then leaves them out of the body.
 */
internal class LoginTokenRequest(private val phone: String, private val code: String,
                                 private val user_id: String?, private val unionid: String?)
    : ((JsonObject) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (JsonObject) -> Unit, reject: (ResponseError) -> Unit) {
        // post hands back data that Gson has already read into plain maps and lists, so it is
        // turned back into a JSON tree. asJsonObject needs that data to be a JSON object.
        HttpHelps.get().post("/user/login", hashMapOf("phone" to phone, "code" to code,
            "user_id" to user_id, "unionid" to unionid))
            .success { resolve(Gson().toJsonTree(it).asJsonObject) }.error(reject)
    }
}

/**
 * Takes no parameters, so one shared object serves every call.
 */
internal object RadarChannelsBookRequest : ((RadarChannelListData) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (RadarChannelListData) -> Unit, reject: (ResponseError) -> Unit) {
        HttpHelps.get().getJsonObject("/radar/channels_book")
            .success { resolve(it.read(RadarChannelListData::class.java)) }.error(reject)
    }
}

internal object RadarChannelClassRequest : ((ChannelClassData) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (ChannelClassData) -> Unit, reject: (ResponseError) -> Unit) {
        HttpHelps.get().getJsonObject("/radar/channel_class")
            .success { resolve(it.read(ChannelClassData::class.java)) }.error(reject)
    }
}

/**
 * Either id may be null, and a null id is left out of the query. ChannelActivity therefore sends
 * only the area id or only the type id.
 */
internal class ChannelListRequest(private val areaId: Int?, private val typeId: Int?)
    : ((ChannelClassList) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (ChannelClassList) -> Unit, reject: (ResponseError) -> Unit) {
        HttpHelps.get().getJsonObject("/radar/channel_list", hashMapOf("area_id" to areaId, "type_id" to typeId))
            .success { resolve(it.read(ChannelClassList::class.java)) }.error(reject)
    }
}

/**
 * The radar ids are sent as one comma-separated value, so ["3","7"] becomes "3,7" and an empty
 * list sends "".
 */
internal class RadarHistoryRequest(private val radar_id: List<String>, private val pageNum: String,
                                   private val preview: String)
    : ((RadarListData) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (RadarListData) -> Unit, reject: (ResponseError) -> Unit) {
        HttpHelps.get().getJsonObject("/radar/history",
            hashMapOf("radar_id" to radar_id.joinToString(","), "page" to pageNum, "preview" to preview))
            .success { resolve(it.read(RadarListData::class.java)) }.error(reject)
    }
}

/** UserInfoSuccess reads the data and caches the level and phone before resolving. */
internal object UserInfoRequest : ((UserInfoData) -> Unit, (ResponseError) -> Unit) -> Unit {
    /**
     * Hands UserInfoSuccess the JSON text of the "data" member, not a parsed object.
     */
    override fun invoke(resolve: (UserInfoData) -> Unit, reject: (ResponseError) -> Unit) {
        HttpHelps.get().getJsonObject("/user/info")
            .success { UserInfoSuccess(resolve)(it["data"].toString()) }.error(reject)
    }
}

internal class CalendarDataRequest(private val year: String, private val month: String,
                                   private val brand_ids: List<String>, private val isHot: Boolean)
    : ((CalendarData) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (CalendarData) -> Unit, reject: (ResponseError) -> Unit) {
        // brand_ids are joined with commas and isHot is sent as "1" or "0". Example: true with
        // ["a","b"] sends is_hot=1 and brand_ids=a,b.
        HttpHelps.get().getJsonObject("/calendar/list", hashMapOf("year" to year, "month" to month,
            "brand_ids" to brand_ids.joinToString(","), "is_hot" to if (isHot) "1" else "0"))
            .success { resolve(it.read(CalendarData::class.java)) }.error(reject)
    }
}

/**
 * A null platform drops platform_class, so the list is unfiltered. Resolves with the "data" array
 * as it stands.
 */
internal open class BpListRequest(private val radarId: String, private val platform: String? = null)
    : ((JsonArray) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (JsonArray) -> Unit, reject: (ResponseError) -> Unit) {
        HttpHelps.get().getJsonObject("/calendar/bp_list", hashMapOf("radar_id" to radarId, "platform_class" to platform))
            .success { resolve(it["data"].asJsonArray) }.error(reject)
    }
}

/** The JD list: the same request filtered to platform_class 京东, as the brand lists are. */
internal class JDListRequest(radarId: String) : BpListRequest(radarId, "京东")

/**
 * Unlike the other executors, resolves with the whole answer, code and msg included.
 */
internal open class EcomHistoryRequest(private val platform: String)
    : ((JsonObject) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (JsonObject) -> Unit, reject: (ResponseError) -> Unit) {
        HttpHelps.get().getJsonObject("/user/ecom_his", hashMapOf("platform_class" to platform))
            .success(resolve).error(reject)
    }
}

/**
 * Sends platform_class "1".
 */
internal object TaobaoHistoryRequest : EcomHistoryRequest("1")

/**
 * Sends platform_class "3".
 */
internal object JDHistoryRequest : EcomHistoryRequest("3")

internal class LinkByStringRequest(private val input: String, private val platform: String,
                                   private val listType: String, private val radarId: String)
    : ((JsonObject) -> Unit, (ResponseError) -> Unit) -> Unit {
    override fun invoke(resolve: (JsonObject) -> Unit, reject: (ResponseError) -> Unit) {
        // Resolves with the answer's "data" object.
        HttpHelps.get().getJsonObject("/radar/link_by_string",
            hashMapOf("input" to input, "platform" to platform, "list_type" to listType, "radar_id" to radarId))
            .success { resolve(it["data"].asJsonObject) }.error(reject)
    }
}

/** Hands the data of the verification-code answer on as a map of strings. */
internal class VerCodeSuccess(private val resolve: (Map<String, String>) -> Unit) : (Any) -> Unit {
    override fun invoke(data: Any) {
        // Every key and value becomes its string form. Since Gson reads numbers as doubles, a
        // value of 60 arrives as "60.0".
        resolve((data as Map<*, *>).entries.associate { it.key.toString() to it.value.toString() })
    }
}

internal class VerCodeError(private val reject: (ResponseError) -> Unit) : (ResponseError) -> Unit {
    /**
     * Passes the error on unchanged.
     */
    override fun invoke(error: ResponseError) {
        reject(error)
    }
}
