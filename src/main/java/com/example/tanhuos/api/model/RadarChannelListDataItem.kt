package com.example.tanhuos.api.model

/**
 * One group of the subscribed channels, as shown in the side drawer.
 */
data class RadarChannelListDataItem(val channel_name: String, val img_url: String, val infos: List<Info>)
