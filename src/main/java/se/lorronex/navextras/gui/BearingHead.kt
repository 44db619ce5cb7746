/*
 * Draws a floating compass overlay whose needle follows the GPS bearing. The constructor
 * subscribes to the service's location LiveData, using the service as lifecycle owner. Each update
 * goes to onLocationChanged, which styles the head as "fix" or "no fix" and rotates the needle at
 * most once every 500 ms. Screen position keys combine a per-orientation setting name with the
 * foreground app's package. The defaults of 20 and 100 are in dp, which NavHead converts to
 * pixels.
 */
package se.lorronex.navextras.gui

import android.content.SharedPreferences
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.firebase.analytics.FirebaseAnalytics
import se.lorronex.navextras.R
import se.lorronex.navextras.service.NavHeadsService
import se.lorronex.navextras.util.SettingsManager

class BearingHead(
    service: NavHeadsService,
    settingsManager: SettingsManager,
    sharedPreferences: SharedPreferences,
    firebaseAnalytics: FirebaseAnalytics
) :
    NavHead(service, settingsManager, sharedPreferences, firebaseAnalytics) {
    /**
     * Time in ms when the last rotation started; starting at 0 lets the first GPS fix always
     * animate.
     */
    private var lastUpdate: Long = 0
    /**
     * Bearing the needle was last animated to, in whole degrees; starts at 0, so the first
     * rotation is measured from north.
     */
    private var lastBearing = 0

    init {
        service.location.observe(
            service,
            Observer { location: Location -> onLocationChanged(location) })
    }

    override fun getLayout(): Int {
        return R.layout.bearing
    }

    override fun getXPosProperty(appInForeground: String, orientation: Int): String {
        val prop = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            SettingsManager.BEARING_POSITION_X_P
        } else {
            SettingsManager.BEARING_POSITION_X_L
        }
        // Key is the setting name, a dot, then the package name. NavHead first calls this with an
        // empty package, giving a key that ends in a dot.
        return "$prop.$appInForeground"
    }

    override fun getYPosProperty(appInForeground: String, orientation: Int): String {
        val prop = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            SettingsManager.BEARING_POSITION_Y_P
        } else {
            SettingsManager.BEARING_POSITION_Y_L
        }
        return "$prop.$appInForeground"
    }

    override fun getDefaultXPos(): Int {
        return 20
    }

    override fun getDefaultYPos(): Int {
        return 100
    }

    override fun getName(): String {
        return BearingHead::class.java.simpleName
    }

    fun onLocationChanged(location: Location) {
        val needle = navheadView.findViewById<ImageView>(R.id.bearing_needle)
        val tvN = navheadView.findViewById<TextView>(R.id.bearing_tv_n)
        val tvE = navheadView.findViewById<TextView>(R.id.bearing_tv_e)
        val tvS = navheadView.findViewById<TextView>(R.id.bearing_tv_s)
        val tvW = navheadView.findViewById<TextView>(R.id.bearing_tv_w)
        // Check if GPS location
        if (LocationManager.GPS_PROVIDER == location.provider && location.hasBearing()) {
            // toInt truncates, e.g. 359.7 becomes 359.
            val bearing = location.bearing.toInt()
            navheadView.background = service.resources.getDrawable(R.drawable.head_bg_fix, null)
            needle.setImageResource(R.drawable.ic_needle)
            // Rotate needle
            if ((System.currentTimeMillis() - lastUpdate) < 500) return
            val dist = distance(bearing, lastBearing)
            lastUpdate = System.currentTimeMillis()
            // Animates from the previous angle over the shortest arc. Example: lastBearing 350,
            // bearing 10 gives dist 20, so the needle turns from -10 to 10 instead of sweeping 340
            // degrees back.
            val an: Animation = RotateAnimation(
                (bearing - dist).toFloat(), bearing.toFloat(),
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )
            an.interpolator = LinearInterpolator()
            // The view's own rotation never changes, so fillAfter holds the needle at the end
            // angle; the next animation starts from an angle equal to lastBearing modulo 360.
            an.fillAfter = true
            // Matches the 500 ms throttle, so a new rotation never starts before the previous one
            // ends.
            an.duration = 500
            needle.animation = an
            needle.startAnimation(an)
            lastBearing = bearing
            needle.setColorFilter(ContextCompat.getColor(service, R.color.head_text_fix))
            tvN.setTextAppearance(service, R.style.NavHeadTextAppearance_Bearing_Fix)
            tvS.setTextAppearance(service, R.style.NavHeadTextAppearance_Bearing_Fix)
            tvE.setTextAppearance(service, R.style.NavHeadTextAppearance_Bearing_Fix)
            tvW.setTextAppearance(service, R.style.NavHeadTextAppearance_Bearing_Fix)
        } else {
            //no GPS, visual confirmation
            needle.setColorFilter(ContextCompat.getColor(service, R.color.head_text_nofix))
            navheadView.background =
                service.resources.getDrawable(R.drawable.head_bg_nofix, null)
            tvN.setTextAppearance(service, R.style.NavHeadTextAppearance_Bearing_NoFix)
            tvS.setTextAppearance(service, R.style.NavHeadTextAppearance_Bearing_NoFix)
            tvE.setTextAppearance(service, R.style.NavHeadTextAppearance_Bearing_NoFix)
            tvW.setTextAppearance(service, R.style.NavHeadTextAppearance_Bearing_NoFix)
        }
    }

    companion object {
        // Signed shortest angular distance from previousBearing to bearing
        private fun distance(bearing: Int, previousBearing: Int): Int {
            val diff = bearing - previousBearing
            // With bearings in [0, 360), diff lies in (-360, 360). Example: bearing 250, previous
            // 50 gives diff 200, mod 200, dist 160 and sign -1, so the result is -160
            // (counter-clockwise). Bearing 10, previous 20 gives -10.
            val mod = Math.abs(diff) % 360
            val dist = if (mod > 180) 360 - mod else mod
            val sign = if ((diff >= 0 && diff <= 180) || (diff <= -180 && diff >= -360)) 1 else -1
            return dist * sign
        }
    }
}
