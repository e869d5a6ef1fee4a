package com.example.tanhuos.utils

/**
 * The name the preference stores use for the application object.
 */
typealias App = com.example.tanhuos.MainApplication
