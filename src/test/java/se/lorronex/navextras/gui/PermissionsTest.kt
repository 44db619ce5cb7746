/*
 * Walks the onboarding activity through its three permission steps by changing shadowed system
 * state between screens: the enabled accessibility services, the location grant and the overlay
 * setting. Each step checks the shown title and what the single button opens or requests. Once all
 * three are granted, resuming opens the settings screen and ends onboarding.
 */
package se.lorronex.navextras.gui

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import se.lorronex.navextras.AppCase
import se.lorronex.navextras.R
import se.lorronex.navextras.StartApp

class PermissionsTest : AppCase() {
    private fun shown(activity: PermissionsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTheAccessibilityPermission() {
        // The launcher activity is the permissions screen, and with nothing granted it shows the
        // accessibility step.
        val activity = StartApp.launch() as PermissionsActivity
        assertEquals(app.getString(R.string.permissions_accessibility_title), shown(activity, R.id.tvTitle))
        assertEquals(app.getString(R.string.permissions_accessibility_description), shown(activity, R.id.tvDescription))
    }

    /** Accessibility, then fine location, then overlay; each button acts on the one shown. */
    @Test
    fun onboardingAsksInOrderThenOpensSettings() {
        val activity = StartApp.launch() as PermissionsActivity
        val screen = shadowOf(activity)
        activity.findViewById<TextView>(R.id.btn).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, screen.nextStartedActivity.action)

        // The colon-separated list holds this app's detector service among others, and that counts
        // as enabled.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Service:se.lorronex.navextras/.service.WindowChangeDetectingService")
        val controller = Robolectric.buildActivity(PermissionsActivity::class.java).setup()
        val second = controller.get()
        assertEquals(app.getString(R.string.permissions_location_title), shown(second, R.id.tvTitle))
        second.findViewById<TextView>(R.id.btn).performClick()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(second).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Pausing and resuming makes the screen check the grants again and move to the next step.
        controller.pause().resume()
        idle()
        assertEquals(app.getString(R.string.permissions_overlay_title), shown(second, R.id.tvTitle))
        second.findViewById<TextView>(R.id.btn).performClick()
        val overlay = shadowOf(second).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:se.lorronex.navextras", overlay.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        idle()
        // With all three granted, resuming starts settings and finishes this screen.
        assertEquals(SettingsActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        assertTrue(second.isFinishing)
    }
}
