/*
 * Checks the head service's life cycle. Starting shows the named heads at their saved spots and
 * posts a foreground notification that opens the permissions screen. Rotation re-reads positions,
 * destroy hides heads and stops updates, an intentless restart stops itself, and a disabled
 * provider clears the notification. Heads are found among the window manager's views and placed by
 * their root's layout params.
 */
package se.lorronex.navextras.service

import android.app.NotificationManager
import android.app.Service
import android.content.res.Configuration
import android.location.LocationManager
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.lorronex.navextras.AppCase
import se.lorronex.navextras.R
import se.lorronex.navextras.gui.PermissionsActivity

class NavHeadsServiceTest : AppCase() {

    /**
     * rootView is the head's top view, added to the window, and its params hold the head's place.
     */
    private fun head(id: Int) = view(id).rootView

    private fun position(view: View) = (view.layoutParams as WindowManager.LayoutParams).let { listOf(it.x, it.y) }

    @Test
    fun startShowsTheNamedHeadsAtTheirSavedPlaceWithANotification() {
        grantAll()
        prefs.edit().putInt("navhead.speed.pos.x.p.com.example.maps", 40).putInt("navhead.speed.pos.y.p.com.example.maps", 60).apply()
        val service = startHeads(NavHeadsService.NH_SPEED_ENABLED).get()

        assertEquals(View.VISIBLE, head(R.id.speed_speed).visibility)
        assertEquals(listOf(40, 60), position(head(R.id.speed_speed)))
        // Heads not named in the start intent are in the window but stay GONE.
        assertEquals(View.GONE, head(R.id.altitude_altitude).visibility)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(PermissionsActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        gps({ speed = 10f })
        // With no unit preference, 10 m/s shows as 22, matching mph.
        assertEquals("22", text(R.id.speed_speed))
    }

    @Test
    fun withoutPermissionsNoFixesArrive() {
        // Without grantAll the fix is still simulated, yet the head keeps its dash.
        startHeads(NavHeadsService.NH_SPEED_ENABLED)
        gps({ speed = 10f })
        assertEquals("-", text(R.id.speed_speed))
    }

    @Test
    fun rotationLaysTheShownHeadsOutForTheNewOrientation() {
        grantAll()
        // Only landscape keys are set, so 300, 20 can only come from re-reading them after the
        // turn.
        prefs.edit().putInt("navhead.speed.pos.x.l.com.example.maps", 300).putInt("navhead.speed.pos.y.l.com.example.maps", 20).apply()
        val service = startHeads(NavHeadsService.NH_SPEED_ENABLED).get()
        RuntimeEnvironment.setQualifiers("+land")
        service.onConfigurationChanged(Configuration(service.resources.configuration))
        assertEquals(listOf(300, 20), position(head(R.id.speed_speed)))
        // Bearing was not named, so it stays hidden after the new layout.
        assertEquals(View.GONE, head(R.id.bearing_needle).visibility)
    }

    @Test
    fun destroyStopsUpdatesAndHidesTheHeads() {
        grantAll()
        // destroy runs right after start, before any fix arrives.
        val service = startHeads(NavHeadsService.NH_SPEED_ENABLED, NavHeadsService.NH_ALT_ENABLED).destroy().get()
        assertEquals(View.GONE, head(R.id.speed_speed).visibility)
        assertEquals(View.GONE, head(R.id.altitude_altitude).visibility)
        gps({ speed = 10f })
        assertEquals("-", text(R.id.speed_speed))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateNmeaMessage("\$GPGGA,1,,,,,0,00,,,M,,M,,*47", 0)
        idle()
        // A sentence after destroy leaves nmea null, so the NMEA listener no longer delivers.
        assertNull(service.nmea.value)
    }

    /** The system restarts a killed sticky service without an intent: it stops until the next app switch. */
    @Test
    fun restartWithoutAnIntentStops() {
        val service = Robolectric.buildService(NavHeadsService::class.java).create().get()
        // With a null intent the service answers START_NOT_STICKY, so the system does not restart
        // it again.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun disabledProviderCancelsTheNotificationWithAToast() {
        grantAll()
        // The host's location manager calls this when location is turned off.
        val service = startHeads(NavHeadsService.NH_SPEED_ENABLED).get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only the foreground notification is posted before the provider goes off.
        assertEquals(1, notifications.allNotifications.size)
        service.onProviderDisabled(LocationManager.GPS_PROVIDER)
        assertEquals("GPS disabled, provider: gps", ShadowToast.getTextOfLatestToast())
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
