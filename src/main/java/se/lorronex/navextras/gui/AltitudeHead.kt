/*
 * Shows altitude from NMEA sentences in a floating head built on NavHead. The service's NMEA
 * stream feeds onNmeaMessage, which uses the String.getAltitude extension to sort each sentence
 * into one of three NMEA outcomes. A parsed value is converted with UnitsConverter and shown with
 * the fix style and the unit label chosen at construction. A GGA sentence without an altitude
 * switches the head to the no-fix look, and other sentences are ignored.
 */
package se.lorronex.navextras.gui

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.content.res.Configuration
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.firebase.analytics.FirebaseAnalytics
import se.lorronex.navextras.R
import se.lorronex.navextras.service.NavHeadsService
import se.lorronex.navextras.util.SettingsManager
import se.lorronex.navextras.util.UnitsConverter
import timber.log.Timber

class AltitudeHead(
    service: NavHeadsService,
    settingsManager: SettingsManager,
    sharedPreferences: SharedPreferences,
    firebaseAnalytics: FirebaseAnalytics
) : NavHead(service, settingsManager, sharedPreferences, firebaseAnalytics) {

    private val unit: String
    private var tvAltitude: TextView
    private var tvUnit: TextView

    init {
        // The preference holds the unit as a numeric string, default "1", used as an index into
        // the altitude units array; a non-numeric value or an out-of-range index throws during
        // construction.
        val selectedUnit = sharedPreferences.getString(service.getString(R.string.prefs_alt_unit), "1")!!.toInt()
        unit = service.resources.getStringArray(R.array.navhead_altitude_units)[selectedUnit]
        // Both views must be in the layout, or construction throws.
        tvAltitude = navheadView.findViewById(R.id.altitude_altitude)!!
        tvUnit = navheadView.findViewById(R.id.altitude_unit)!!
        // Null messages from the stream are skipped before they are parsed.
        service.nmea.observe(service, Observer { it?.let { onNmeaMessage(it) } })
    }

    @SuppressLint("DefaultLocale")
    override fun getXPosProperty(appInForeground: String, orientation: Int): String {
        val property =
            (if (orientation == Configuration.ORIENTATION_PORTRAIT) SettingsManager.ALTITUDE_POSITION_X_P else SettingsManager.ALTITUDE_POSITION_X_L)
        return "$property.$appInForeground"
    }

    @SuppressLint("DefaultLocale")
    override fun getYPosProperty(appInForeground: String, orientation: Int): String {
        val property =
            (if (orientation == Configuration.ORIENTATION_PORTRAIT) SettingsManager.ALTITUDE_POSITION_Y_P else SettingsManager.ALTITUDE_POSITION_Y_L)
        return "$property.$appInForeground"
    }

    override fun getName(): String {
        return AltitudeHead::class.java.simpleName
    }

    override fun getLayout() = R.layout.altitude

    override fun getDefaultXPos() = 100
    override fun getDefaultYPos() = 100

    private fun onNmeaMessage(nmeaMessage: String) {
        val result = nmeaMessage.getAltitude()
        if (result is NMEA.AltitudeNotAvailable) {
            tvAltitude.setTextAppearance(service, R.style.NavHeadTextAppearance_Altitude_Value_NoFix)
            tvUnit.setTextAppearance(service, R.style.NavHeadTextAppearance_Altitude_Unit_NoFix)
            navheadView.background = ContextCompat.getDrawable(service, R.drawable.head_bg_nofix)
        } else if (result is NMEA.Altitude) {
            setAltitude(result.alt)
        } else if (result is NMEA.NotAltitudeMessage) {
            // Ignore
        }
    }

    private fun setAltitude(altitude: Double) {
        if (navheadView != null) {
            tvUnit.text = unit
            tvAltitude.text = UnitsConverter.convertMeters(service, altitude).toString()
            tvAltitude.setTextAppearance(service, R.style.NavHeadTextAppearance_Altitude_Value_Fix)
            tvUnit.setTextAppearance(service, R.style.NavHeadTextAppearance_Altitude_Unit_Fix)
            navheadView.background = ContextCompat.getDrawable(service, R.drawable.head_bg_fix)
        }
    }

    /**
     * The result of reading one sentence: not a GGA sentence, a GGA sentence with an empty or
     * unreadable altitude field, or a parsed altitude.
     */
    sealed class NMEA {
        object NotAltitudeMessage : NMEA()
        object AltitudeNotAvailable : NMEA()
        data class Altitude(val alt: Double) : NMEA()
    }
}

internal fun String.getAltitude(): AltitudeHead.NMEA {
    // In a GGA sentence the altitude is the tenth comma-separated field

    val data = split(",")

    // Only GP and GN talker IDs are accepted; an empty string splits into a single empty field and
    // returns here.
    if (data[0] != "\$GPGGA" && data[0] != "\$GNGGA") {
        return AltitudeHead.NMEA.NotAltitudeMessage
    }

    try {
        // Example: "$GNGGA,t,lat,N,lon,E,1,08,0.9,12.5,M" splits so that data[9] is "12.5", which
        // gives Altitude(12.5); if that field is empty, as in ",,M", the result is
        // AltitudeNotAvailable.
        val alt = data[9]
        if (!alt.isBlank()) {
            return AltitudeHead.NMEA.Altitude(alt.toDouble())
        }
        return AltitudeHead.NMEA.AltitudeNotAvailable
    } catch (e: java.lang.Exception) {
        Timber.e(e, this)
        return AltitudeHead.NMEA.AltitudeNotAvailable
    }
}
