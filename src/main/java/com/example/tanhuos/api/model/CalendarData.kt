package com.example.tanhuos.api.model

/**
 * One month of the release calendar: each element maps a yyyy-MM-dd date to that day's items.
 */
class CalendarData : ArrayList<Map<String, List<CalendarItemData>>>()
