package com.example.tanhuos.api.model

/**
 * One radar channel. radar_id is the id the radar history is asked for.
 */
data class Info(val id: Int, val img_url: String, val description: String,
                var is_show: Boolean, var is_select: Boolean, var is_select_base: Boolean,
                val name: String, val radar_id: String)
