/*
 * Resolves a Location to a short place name, using the platform Geocoder and a Nominatim web
 * service. A shared preference picks which one goes first, and the other is tried when the first
 * yields null. Each source returns its most local non-null address field, from sublocality or
 * suburb up to country. Firebase Analytics records whether a Geocoder exists and which service
 * produced a name.
 */
package se.lorronex.navextras.network

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import se.lorronex.navextras.R
import timber.log.Timber

class PlaceLookupService(
    val context: Context,
    private val sharedPreferences: SharedPreferences,
    private val nominatimService: NominatimService,
    private val firebaseAnalytics: FirebaseAnalytics
) {
    /**
     * Stays null when the device has no Geocoder backend, so every Geocoder path is skipped.
     */
    private var geoCoder: Geocoder? = null

    init {
        // Check if Geocoder is available
        if (Geocoder.isPresent()) {
            geoCoder = Geocoder(context, Locale.getDefault())
        }
        logGeocoderAvailable(Geocoder.isPresent())
    }

    private fun logGeocoderAvailable(isAvailable: Boolean) {
        firebaseAnalytics.logEvent("geocoder", Bundle().apply {
            putInt("available", if (isAvailable) 1 else 0)
        })
    }

    /**
     * Returns null right away without a network, so neither source is tried, not even the
     * Geocoder.
     */
    suspend fun getPlaceName(location: Location): String? {
        if (!isNetworkAvailable()) {
            return null
        }

        // A missing or "0" preference value parses to 0 and puts the Geocoder first; any other
        // number, such as "1", puts Nominatim first.
        val useReverseLookup = (sharedPreferences.getString(context.getString(R.string.prefs_address_service), "0") ?: "0").toInt() == 0

        return if (useReverseLookup) {
            // The outer elvis covers a null geoCoder, so Nominatim is still tried when no Geocoder
            // exists.
            geoCoder?.let {
                getPlaceFromGeocoder(it, location)
                    ?: getPlaceFromNominatim(location)
            } ?: getPlaceFromNominatim(location)
        } else {
            // With Nominatim first, the Geocoder is only a fallback and is skipped entirely if
            // absent.
            getPlaceFromNominatim(location) ?: geoCoder?.let {
                getPlaceFromGeocoder(it, location)
            }
        }
    }

    private fun getPlaceFromGeocoder(
        geocoder: Geocoder,
        location: Location
    ): String? {
        val addressText = try {
            // The lookup is made a second time when the first call returns no addresses.
            var addresses: List<android.location.Address> = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            if (addresses.isEmpty()) {
                addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                Timber.d("Retried, found ${addresses.size} addresses")
            }
            if (addresses.isNotEmpty()) {
                addresses.get(0)?.let {
                    Timber.d("Geocoder, sublocality: ${it.subLocality}, locality: ${it.locality}, subAdminAdres: ${it.subAdminArea}, adminArea: ${it.adminArea}, countryName: ${it.countryName}, featureName: ${it.featureName}")
                    (it.subLocality ?: it.locality ?: it.subAdminArea ?: it.adminArea ?: it.countryName)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Failures whose message is exactly "grpc failed" are not logged, but still yield
            // null.
            if (!e.message.equals("grpc failed")) {
                Timber.e(e)
            }
            null
        }
        // The service is recorded only when a name was actually found.
        if (addressText != null) {
            logNameServiceName("geocoder")
        }
        return addressText
    }

    private fun logNameServiceName(serviceName: String) {
        firebaseAnalytics.logEvent("name_service", Bundle().apply {
            putString("service", serviceName)
        })
    }

    private suspend fun getPlaceFromNominatim(location: Location): String? {
        val latitude = location.latitude.toString()
        val longitude = location.longitude.toString()
        val language = Locale.getDefault().language
        val zoom = 14 // Adjust zoom as needed

        val response = nominatimService.getAddress(latitude, longitude, language, zoom)
        if (response.isSuccessful) {
            Timber.d("<== Address: ${response.body()?.address}")
            // Walks from the most local field to the coarsest and returns null if all are absent.
            val addressText = response.body()?.address?.let { address ->
                address.suburb
                    ?: address.hamlet
                    ?: address.village
                    ?: address.town
                    ?: address.city_district
                    ?: address.city
                    ?: address.region
                    ?: address.county
                    ?: address.state_district
                    ?: address.state
                    ?: address.country
            }
            // Any successful response is recorded as a Nominatim hit, even when addressText is
            // null.
            logNameServiceName("nominatim")
            return addressText
        } else {
            Timber.e("Error fetching location data: $response, error message: ${response.errorBody()?.string()}")
        }
        return null
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // A network that is only connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }
}
