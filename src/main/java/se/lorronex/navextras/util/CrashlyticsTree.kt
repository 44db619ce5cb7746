/*
 * A Timber tree that sends only throwables logged at ERROR or above to Crashlytics, dropping plain
 * messages.
 */
package se.lorronex.navextras.util

import android.util.Log
import timber.log.Timber

class CrashlyticsTree(val crashlyticsLogger: CrashlyticsLogger) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority >= Log.ERROR) {
            if (t != null) crashlyticsLogger.log(t)
        }
    }
}
