/*
 * Feeds window-state accessibility events to the app-switch detector and checks which head service
 * start or stop it issues. switchTo registers the class as an activity of its package unless told
 * not to, since events from other classes change nothing. enable turns a head's switch on and sets
 * its app selector.
 */
package se.lorronex.navextras.service

import android.content.ComponentName
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.lorronex.navextras.AppCase
import se.lorronex.navextras.R

class AppSwitchTest : AppCase() {
    private val detector = Robolectric.buildService(WindowChangeDetectingService::class.java).create().get()

    private fun switchTo(packageName: String, className: String = "$packageName.MainActivity", activity: Boolean = true) {
        if (activity) shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(packageName, className))
        detector.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            this.packageName = packageName
            this.className = className
        })
    }

    private fun enable(enabled: Int, apps: Int, vararg packages: String) {
        prefs.edit().putBoolean(app.getString(enabled), true).putStringSet(app.getString(apps), packages.toSet()).apply()
    }

    /** A head applies when its switch is on and its selector holds the app. */
    @Test
    fun appSwitchStartsTheHeadsThatApplyOrStopsThem() {
        enable(R.string.prefs_alt_enabled, R.string.prefs_alt_apps, "com.example.maps")
        enable(R.string.prefs_address_enabled, R.string.prefs_address_apps, "com.example.maps", "com.example.run")
        enable(R.string.prefs_speed_enabled, R.string.prefs_speed_apps, "com.example.run")
        // Bearing gets apps but its switch stays off, so maps gets no bearing extra.
        prefs.edit().putStringSet(app.getString(R.string.prefs_bearing_apps), setOf("com.example.maps")).apply()

        switchTo("com.example.maps")
        val started = shadowOf(app).nextStartedService
        assertEquals(NavHeadsService::class.java.name, started.component!!.className)
        assertEquals("com.example.maps", started.getStringExtra(NavHeadsService.APP_PACKAGE))
        // Extras hold the package plus one flag for each head that applies: altitude and address
        // for maps.
        assertEquals(setOf(NavHeadsService.APP_PACKAGE, NavHeadsService.NH_ALT_ENABLED, NavHeadsService.NH_ADDRESS_ENABLED), started.extras!!.keySet())

        switchTo("com.example.run")
        // For run, speed and address apply, and altitude's selector lacks run.
        assertEquals(setOf(NavHeadsService.APP_PACKAGE, NavHeadsService.NH_SPEED_ENABLED, NavHeadsService.NH_ADDRESS_ENABLED),
            shadowOf(app).nextStartedService.extras!!.keySet())

        switchTo("com.example.mail")
        assertNull(shadowOf(app).nextStartedService)
        // An app that no head applies to stops the service instead of starting it.
        assertEquals(NavHeadsService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun ownAppAndNonActivityEventsChangeNothing() {
        enable(R.string.prefs_alt_enabled, R.string.prefs_alt_apps, "com.example.maps", "se.lorronex.navextras")
        // The own app is ignored even though the altitude selector lists it.
        switchTo("se.lorronex.navextras", "se.lorronex.navextras.gui.SettingsActivity")
        // Maps is selected, but a FrameLayout is not a registered activity, so nothing starts.
        switchTo("com.example.maps", "android.widget.FrameLayout", activity = false)
        // Mail would otherwise stop the service, but being no activity it changes nothing.
        switchTo("com.example.mail", "android.widget.FrameLayout", activity = false)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStoppedService)
    }
}
