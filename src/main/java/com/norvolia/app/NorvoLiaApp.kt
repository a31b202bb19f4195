package com.norvolia.app

import android.app.Application

/** Приложение: готовит сессию сайта до первого экрана. */
class NorvoLiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SiteSession.init(this)
    }
}
