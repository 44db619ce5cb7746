/*
 * Application entry point that starts Koin with appModule, plants a Timber tree backed by the
 * injected CrashlyticsLogger, and then loads default preference values.
 */
package se.lorronex.navextras

import android.app.Application
import android.preference.PreferenceManager

import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

import se.lorronex.navextras.di.appModule
import se.lorronex.navextras.util.CrashlyticsLogger
import se.lorronex.navextras.util.CrashlyticsTree

import timber.log.Timber

class App : Application() {
    /**
     * Resolved lazily on first read, which happens in onCreate only after startKoin has run;
     * reading it earlier would find no Koin context.
     */
    private val crashlyticsLogger by inject<CrashlyticsLogger>()

    override fun onCreate() {
        super.onCreate()

        // Start Koin
        startKoin {
            androidLogger()
            androidContext(this@App)
            modules(listOf(appModule))
        }

        // Start Timber
        Timber.plant(CrashlyticsTree(crashlyticsLogger))
        Timber.i("App created")

        // Load default preference values if they haven't already been set.
        PreferenceManager.setDefaultValues(applicationContext, R.xml.preferences, false)
    }
}
