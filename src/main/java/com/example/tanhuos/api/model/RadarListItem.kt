package com.example.tanhuos.api.model

/**
 * One radar record. chart_data holds the recent prices, chartSize the shoe size they are for.
 */
data class RadarListItem(val product_id: String, val radar_id: String, val radar_name: String,
                         val title: String, val img_url: String, val goods_code: String?,
                         val search_time: String, val type_name: String, val remark: String?,
                         val skip_class: String, val link_urls: List<String>, val kol_status: String,
                         val chart_data: List<ChartData>?, val chartSize: String) {
    data class ChartData(val price: String, val time: String)
}
