package com.example.tanhuos.api.model

/**
 * The two ways radar channels are sorted: by area and by type. An id of each goes to
 * Api.getChannelList.
 */
data class ChannelClassData(val area: List<Item>, val type: List<Item>) {
    data class Item(val id: Int, val name: String)
}
