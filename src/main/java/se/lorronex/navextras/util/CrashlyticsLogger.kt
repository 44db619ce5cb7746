/*
 * Forwards throwables to Firebase Crashlytics as recorded non-fatal exceptions.
 */
package se.lorronex.navextras.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsLogger(val firebaseCrashlytics: FirebaseCrashlytics) {
    fun log(t: Throwable) {
        firebaseCrashlytics.recordException(t)
    }
}
