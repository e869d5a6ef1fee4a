/*
 * The subscribed channel groups, read by Gson from the answer's data.
 */
package com.example.tanhuos.api.model

class RadarChannelListData : ArrayList<RadarChannelListDataItem>()
