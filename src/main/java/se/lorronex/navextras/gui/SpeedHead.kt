/*
 * Shows the current GPS speed as a floating head on top of NavHead. It sets a default position of
 * (180, 100) and builds position keys per orientation and per foreground app. At construction it
 * reads the unit label from preferences and subscribes to the service's location stream. Each GPS
 * fix then updates the number and switches between fix and no-fix styling.
 */
package se.lorronex.navextras.gui

import android.content.SharedPreferences
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.location.Location
import android.location.LocationManager
import android.widget.TextView

import androidx.lifecycle.Observer

import com.google.firebase.analytics.FirebaseAnalytics

import se.lorronex.navextras.R
import se.lorronex.navextras.service.NavHeadsService
import se.lorronex.navextras.util.SettingsManager
import se.lorronex.navextras.util.UnitsConverter

class SpeedHead(service: NavHeadsService,
                settingsManager: SettingsManager,
                sharedPreferences: SharedPreferences,
                firebaseAnalytics: FirebaseAnalytics)
    : NavHead(service, settingsManager, sharedPreferences, firebaseAnalytics) {

    override fun getDefaultXPos() = 180

    override fun getDefaultYPos() = 100

    /**
     * The key is the orientation prefix, a dot, then the app name, so each app keeps its own
     * position; every non-portrait orientation shares the landscape key.
     */
    override fun getXPosProperty(appInForeground: String, orientation: Int): String {
        val prefix = when(orientation) {
            ORIENTATION_PORTRAIT -> SettingsManager.SPEED_POSITION_X_P
            else -> SettingsManager.SPEED_POSITION_X_L
        }
        return "$prefix.$appInForeground"
    }

    override fun getYPosProperty(appInForeground: String, orientation: Int): String {
        val prefix = when(orientation) {
            ORIENTATION_PORTRAIT -> SettingsManager.SPEED_POSITION_Y_P
            else -> SettingsManager.SPEED_POSITION_Y_L
        }
        return "$prefix.$appInForeground"
    }

    /**
     * Fixed at construction in init, so a later change to the unit preference only shows up on a
     * new SpeedHead.
     */
    private val unit: String

    override fun getLayout(): Int {
        return R.layout.speed
    }

    override fun getName(): String {
        return SpeedHead::class.java.simpleName
    }

    init {
        // The preference holds an array index as a string, defaulting to "1"; a non-numeric value
        // makes Integer.valueOf throw.
        val unitValue = Integer.valueOf(sharedPreferences.
                getString(service.getString(R.string.prefs_speed_unit), "1")!!)
        unit = service.resources.getStringArray(R.array.prefs_speed_units)[unitValue]
        // The service is the lifecycle owner, so updates arrive only while its lifecycle is
        // active.
        service.location.observe(this.service, Observer<Location> { onLocationChanged(it) })
    }

    private fun onLocationChanged(location: Location) {
        // Fixes from other providers are ignored and leave the display as it was.
        if (location.provider == LocationManager.GPS_PROVIDER) {
            if(location.hasSpeed()) {
                setSpeed(location.speed)
            }
            else {
                setSpeed(null)
            }

        }
    }

    private fun setSpeed(speed: Float?) {
        val speedText = navheadView.findViewById<TextView>(R.id.speed_speed)
        val speedUnit = navheadView.findViewById<TextView>(R.id.speed_unit)
        speedUnit.text = unit

        if(speed != null) {
            // Converts from metres per second, the unit Location.speed reports.
            val speedN = UnitsConverter.convertMetersPerSecond(service, speed.toDouble())
            speedText.text = numberFormat.format(speedN)
            speedText.setTextAppearance(service, R.style.NavHeadTextAppearance_Altitude_Value_Fix)
            speedUnit.setTextAppearance(service, R.style.NavHeadTextAppearance_Altitude_Unit_Fix)
            navheadView.background = service.resources.getDrawable(R.drawable.head_bg_fix)
        }
        else {
            speedText.setTextAppearance(service, R.style.NavHeadTextAppearance_Altitude_Value_NoFix)
            speedUnit.setTextAppearance(service, R.style.NavHeadTextAppearance_Altitude_Unit_NoFix)
            navheadView.background = service.resources.getDrawable(R.drawable.head_bg_nofix)
        }
    }
}
