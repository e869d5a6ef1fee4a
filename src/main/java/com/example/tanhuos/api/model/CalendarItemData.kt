/*
 * One goods item of a release-calendar day, each field the server's text.
 */
package com.example.tanhuos.api.model

data class CalendarItemData(val goods_code: String, val goods_name: String, val img_url: String,
                            val currency_unit: String, val price: String, val num: String,
                            val is_hot: String)
