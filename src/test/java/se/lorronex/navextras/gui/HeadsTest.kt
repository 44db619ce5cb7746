/*
 * Drives the altitude, speed and bearing heads through a started head service by feeding simulated
 * NMEA sentences and fixes. It then reads the shown text, unit and colour from the window
 * manager's newest views. The fix colour holds while usable values keep coming. Input that carries
 * no value switches to the no-fix colour and keeps the last figure. Further tests cover GGA
 * parsing, unit conversion, the bearing needle's rotation and where a dragged head is saved and
 * restored.
 */
package se.lorronex.navextras.gui

import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import se.lorronex.navextras.AppCase
import se.lorronex.navextras.R
import se.lorronex.navextras.service.NavHeadsService

class HeadsTest : AppCase() {
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val fix = app.getColor(R.color.head_text_fix)
    private val noFix = app.getColor(R.color.head_text_nofix)

    private fun color(id: Int) = (view(id) as TextView).currentTextColor

    private fun nmea(sentence: String) {
        // The sentence goes to the location manager's NMEA listeners. Idle then runs whatever that
        // delivery queued on the main looper before any view is read.
        shadowOf(locationManager).simulateNmeaMessage(sentence, 0)
        idle()
    }

    @Test
    fun altitudeHeadShowsGgaAltitudeInTheChosenUnit() {
        grantAll()
        startHeads(NavHeadsService.NH_ALT_ENABLED)
        // With no unit preference set, the GGA altitude of 123.4 m becomes about 404.9 ft, shown
        // rounded as 405.
        nmea("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,123.4,M,46.9,M,,*47")
        assertEquals(listOf("405", "ft"), listOf(text(R.id.altitude_altitude), text(R.id.altitude_unit)))
        assertEquals(fix, color(R.id.altitude_altitude))
        // An RMC sentence carries no altitude and leaves the colour as it was.
        nmea("\$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A")
        assertEquals(fix, color(R.id.altitude_altitude))
        // A GGA with empty fields gives no altitude, so the last value stays and only the colour
        // changes.
        nmea("\$GNGGA,123519,,,,,0,00,,,M,,M,,*47")
        assertEquals(listOf("405", noFix), listOf(text(R.id.altitude_altitude), color(R.id.altitude_altitude)))
    }

    @Test
    fun altitudeInMetres() {
        // "0" picks metres, and 123.4 is shown as 123.
        prefs.edit().putString(app.getString(R.string.prefs_alt_unit), "0").apply()
        grantAll()
        startHeads(NavHeadsService.NH_ALT_ENABLED)
        nmea("\$GNGGA,123519,4807.038,N,01131.000,E,1,08,0.9,123.4,M,46.9,M,,*47")
        assertEquals(listOf("123", "m"), listOf(text(R.id.altitude_altitude), text(R.id.altitude_unit)))
    }

    @Test
    fun ggaParsing() {
        // getAltitude sorts sentences three ways. A GGA from a GP or GN talker with a numeric
        // altitude gives Altitude. A GGA whose altitude is empty, missing or not a number gives
        // AltitudeNotAvailable. Any other type, such as GSA, gives NotAltitudeMessage.
        assertEquals(AltitudeHead.NMEA.Altitude(545.4), "\$GPGGA,1,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47".getAltitude())
        assertSame(AltitudeHead.NMEA.AltitudeNotAvailable, "\$GPGGA,1,4807.038,N,01131.000,E,1,08,0.9,,M,,M,,*47".getAltitude())
        assertSame(AltitudeHead.NMEA.AltitudeNotAvailable, "\$GPGGA,1,2".getAltitude())
        assertSame(AltitudeHead.NMEA.AltitudeNotAvailable, "\$GNGGA,1,4807.038,N,01131.000,E,1,08,0.9,high,M".getAltitude())
        assertSame(AltitudeHead.NMEA.NotAltitudeMessage, "\$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39".getAltitude())
    }

    @Test
    fun speedHeadShowsGpsSpeedInTheChosenUnit() {
        // "0" picks km/h, so 10 m/s shows as 36.
        prefs.edit().putString(app.getString(R.string.prefs_speed_unit), "0").apply()
        grantAll()
        startHeads(NavHeadsService.NH_SPEED_ENABLED)
        gps({ speed = 10f })
        assertEquals(listOf("36", "km/h"), listOf(text(R.id.speed_speed), text(R.id.speed_unit)))
        assertEquals(fix, color(R.id.speed_speed))
        // A network-provider fix is ignored, so 20 m/s never shows and the colour stays.
        gps({ speed = 20f }, LocationManager.NETWORK_PROVIDER)
        assertEquals(listOf("36", fix), listOf(text(R.id.speed_speed), color(R.id.speed_speed)))
        // A GPS fix with no speed keeps the last figure but gives it the no-fix colour.
        gps({ })
        assertEquals(listOf("36", noFix), listOf(text(R.id.speed_speed), color(R.id.speed_speed)))
    }

    @Test
    fun speedUnits() {
        // Checks the unit labels' order with the conversion of 10 m/s. Values round to nearest:
        // 22.4 mph gives 22, 19.4 kn gives 19 and 32.8 ft/s gives 33.
        val units = app.resources.getStringArray(R.array.prefs_speed_units)
        val shown = (0..4).map { unit ->
            prefs.edit().putString(app.getString(R.string.prefs_speed_unit), unit.toString()).apply()
            units[unit] + " " + se.lorronex.navextras.util.UnitsConverter.convertMetersPerSecond(app, 10.0)
        }
        assertEquals(listOf("km/h 36", "mph 22", "m/s 10", "kn 19", "ft/s 33"), shown)
    }

    /**
     * Reads the start and end angles of the needle's current RotateAnimation through its private
     * fields.
     */
    private fun needleTurn(): List<Float> = (view(R.id.bearing_needle) as ImageView).animation.let {
        listOf(ReflectionHelpers.getField(it as RotateAnimation, "mFromDegrees"), ReflectionHelpers.getField(it, "mToDegrees"))
    }

    /** The needle turns the short way, at most once per 500 ms. */
    @Test
    fun bearingNeedleTurnsTheShortWay() {
        grantAll()
        startHeads(NavHeadsService.NH_BEAR_ENABLED)
        gps({ bearing = 350f })
        // From north the needle reaches 350 by starting at 360 and going back 10 degrees, not
        // forward 350.
        assertEquals(listOf(360f, 350f), needleTurn())
        assertEquals(fix, color(R.id.bearing_tv_n))
        gps({ bearing = 90f })
        // The one-second looper step inside gps does not pass the 500 ms limit, so this turn is
        // skipped. The real sleeps of 510 ms are what separate the turns.
        assertEquals(listOf(360f, 350f), needleTurn())
        Thread.sleep(510)
        gps({ bearing = 10f })
        // From 350 to 10 the short way is +20, so the start is given as -10 instead of 350.
        assertEquals(listOf(-10f, 10f), needleTurn())
        Thread.sleep(510)
        gps({ bearing = 190f })
        // From 10 to 190 both ways are 180 degrees, and the forward turn is taken.
        assertEquals(listOf(10f, 190f), needleTurn())
        gps({ })
        // A fix with no bearing gives the N label the no-fix colour.
        assertEquals(noFix, color(R.id.bearing_tv_n))
    }

    private fun drag(head: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // The move and up points are offsets from the down point, so the head should shift by
        // exactly dx, dy.
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy, 0))
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100f + dx, 100f + dy, 0))
    }

    /** A dragged head keeps its place for that head, app and orientation, clamped to the screen. */
    @Test
    fun movedHeadIsSavedAndShownThereAgain() {
        grantAll()
        val service = startHeads(NavHeadsService.NH_SPEED_ENABLED)
        val head = view(R.id.speed_speed).rootView
        val params = head.layoutParams as WindowManager.LayoutParams
        // With no saved position the head starts at 180, 100.
        assertEquals(listOf(180, 100), listOf(params.x, params.y))
        drag(head, 30f, -40f)
        // The drag moves the head by its offset: 180 + 30 and 100 - 40.
        assertEquals(listOf(210, 60), listOf(params.x, params.y))
        // Keys are built from head, axis, orientation letter and app package. Only the dragged
        // head's entries are written.
        assertEquals(210, prefs.getInt("navhead.speed.pos.x.p.com.example.maps", 0))
        assertEquals(60, prefs.getInt("navhead.speed.pos.y.p.com.example.maps", 0))
        assertNull(prefs.all["navhead.alt.pos.x.p.com.example.maps"])

        // An oversized drag is clamped to x = width - 72 and y = 0.
        drag(head, 10_000f, -10_000f)
        val width = app.resources.displayMetrics.widthPixels
        assertEquals(width - 72, prefs.getInt("navhead.speed.pos.x.p.com.example.maps", 0))
        assertEquals(0, prefs.getInt("navhead.speed.pos.y.p.com.example.maps", -1))

        service.destroy()
        val restarted = startHeads(NavHeadsService.NH_SPEED_ENABLED).get()
        val again = view(R.id.speed_speed).rootView.layoutParams as WindowManager.LayoutParams
        // A new service places the head at the saved, clamped spot.
        assertEquals(listOf(width - 72, 0), listOf(again.x, again.y))

        // Turned after the head was made, it can be dragged past the portrait width.
        RuntimeEnvironment.setQualifiers("+land")
        restarted.onConfigurationChanged(restarted.resources.configuration)
        drag(view(R.id.speed_speed).rootView, width / 2f, 0f)
        // Nothing is saved under the l key, so after the turn the head is back at the default x of
        // 180 and the drag adds width / 2.
        assertEquals(180 + width / 2, prefs.getInt("navhead.speed.pos.x.l.com.example.maps", 0))
    }
}
