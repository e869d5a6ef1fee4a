package com.example.tanhuos

import android.app.Application
import android.content.Context

/**
 * The application object. Its instance is the context for preferences, toasts and location
 * (also reached as App.instance).
 */
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: MainApplication

        fun instance(): Context = instance
    }
}
