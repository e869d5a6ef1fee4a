/*
 * Adapter for a banner that inflates home_banner_layout for each page and shows one image on it.
 * Each item's "value" is JSON text. onBindView parses it with Gson into a map and has Glide load
 * its "img_url" center-cropped into the holder's PrettyImageView. The holder looks up that view
 * once, when it is created.
 */
package com.example.tanhuos.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.PrettyImageView
import com.google.gson.Gson
import com.youth.banner.adapter.BannerAdapter

class HomeBannerHolder(mDatas:List<Map<*,*>>?) : BannerAdapter<Map<*,*>, HomeBannerHolder.BannerViewHolder>(mDatas){

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        /* 同样，这里需要将布局用LayoutInflater转化为View，不熟悉可以参考RecyclerView的相关API */
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.home_banner_layout, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindView(holder: BannerViewHolder?, data: Map<*,*>?, position: Int, size: Int) {
        // The JSON is parsed again on every bind. Nothing is cached between pages.
        val dataMap= Gson().fromJson(data?.get("value").toString(), Map::class.java)

        // The !! assumes the banner always passes a holder. Glide takes its context from the
        // holder's item view.
        Glide.with(holder!!.itemView.context).load(dataMap["img_url"]).centerCrop()
            .into(holder.imageView)
    }

    inner  class BannerViewHolder(var mView: View) : RecyclerView.ViewHolder(mView) {
        val imageView: PrettyImageView = mView.findViewById(R.id.home_banner_item)
    }

}
