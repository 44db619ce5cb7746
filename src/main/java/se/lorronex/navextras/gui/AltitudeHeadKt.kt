@file:JvmName("AltitudeHeadKt")

package se.lorronex.navextras.gui

import timber.log.Timber

internal fun String.getAltitude(): AltitudeHead.NMEA {
    // In a GGA sentence the altitude is the tenth comma-separated field

    val data = split(",")

    if (data[0] != "\$GPGGA" && data[0] != "\$GNGGA") {
        return AltitudeHead.NMEA.NotAltitudeMessage
    }

    // Fewer than ten fields or a non-numeric altitude is logged and reported as no fix.
    try {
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
