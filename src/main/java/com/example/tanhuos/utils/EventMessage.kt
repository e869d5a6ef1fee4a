package com.example.tanhuos.utils

/**
 * One EventBus message: an EventCode and its payload.
 */
class EventMessage(val code: Int, val data: Any? = null)
