/*
 * One page of radar history records, read by Gson from data.
 */
package com.example.tanhuos.api.model

class RadarListData : ArrayList<RadarListItem>()
