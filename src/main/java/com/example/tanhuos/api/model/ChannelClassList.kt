package com.example.tanhuos.api.model

/**
 * The channels of one area and type; is_select tells whether the user subscribes to it.
 */
class ChannelClassList : ArrayList<Info>()
