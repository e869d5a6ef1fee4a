package com.example.tanhuos.ui.home

import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

/**
 * Pages of the sms tool's rotating icon: each element of /user/draw_sms is an object whose
 * "img_url" is shown.
 */
class ImageAdapter(list: ArrayList<JsonElement>) : BannerImageAdapter<JsonElement>(list) {

    override fun onBindView(holder: BannerImageHolder, data: JsonElement, position: Int, size: Int) {
        Glide.with(holder.itemView).load(data.asJsonObject["img_url"].asString).into(holder.imageView)
    }
}
