/*
 * Shows a floating head with the place name for the device's position, on top of the NavHead base.
 * Location updates from the service go to onLocationChanged, which uses lastUpdate and the loading
 * flag to throttle them, then starts a background lookup through PlaceLookupService. The result,
 * or null on failure, goes to the main thread, where setAddress switches the text style and
 * background between the fix and no-fix looks. Positions are stored per orientation and per
 * foreground app.
 */
package se.lorronex.navextras.gui

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.content.res.Configuration
import android.location.Location
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.lorronex.navextras.R
import se.lorronex.navextras.network.PlaceLookupService
import se.lorronex.navextras.service.NavHeadsService
import se.lorronex.navextras.util.SettingsManager
import timber.log.Timber

class AddressHead(service: NavHeadsService,
                  settingsManager: SettingsManager,
                  sharedPreferences: SharedPreferences,
                  firebaseAnalytics: FirebaseAnalytics,
                  private val placeLookupService: PlaceLookupService
) : NavHead(service, settingsManager, sharedPreferences, firebaseAnalytics) {
    /**
     * Minimum gap between lookups, read from resources and compared against millisecond timestamps
     * in onLocationChanged.
     */
    private val interval: Int
    var lastUpdate: Long = 0
    /**
     * Set when a lookup starts and cleared once its result is scheduled for display; locations
     * that arrive while it is set are dropped, not queued.
     */
    var loading = false

    init {
        interval = service.resources.getInteger(R.integer.place_interval)
        service.location.observe(service, Observer { onLocationChanged(it) })
    }

    @SuppressLint("DefaultLocale")
    override fun getXPosProperty(appInForeground: String, orientation: Int): String {
        // The key is the orientation-specific setting name, a dot and the foreground app string,
        // so each app and orientation keeps its own position; the Y getter builds its key the same
        // way.
        val property = (if (orientation == Configuration.ORIENTATION_PORTRAIT) SettingsManager.ADDRESS_POSITION_X_P else SettingsManager.ADDRESS_POSITION_X_L)
        return "$property.$appInForeground"
    }

    @SuppressLint("DefaultLocale")
    override fun getYPosProperty(appInForeground: String, orientation: Int): String {
        val property = (if (orientation == Configuration.ORIENTATION_PORTRAIT) SettingsManager.ADDRESS_POSITION_Y_P else SettingsManager.ADDRESS_POSITION_Y_L)
        return "$property.$appInForeground"
    }

    override fun getName(): String {
        return AddressHead::class.java.simpleName
    }

    override fun getLayout() = R.layout.address

    override fun getDefaultXPos() = 20
    override fun getDefaultYPos() = 186

    fun onLocationChanged(location: Location) {
        if (!loading) {
            val now = System.currentTimeMillis()
            // With an interval of 5000, a lookup started at t=10000 blocks further lookups until
            // t=15001; lastUpdate starts at 0, so the first fix always gets through.
            if (now - lastUpdate > interval) {
                lastUpdate = now
                loading = true
                GlobalScope.launch {
                    getAddress(location)
                }
            }
        }
    }

    private suspend fun getAddress(location: Location) {
        val address = try {
            placeLookupService.getPlaceName(location)
        } catch(e: Exception) {
            Timber.e(e)
            null
        }

        GlobalScope.launch(Dispatchers.Main) {
            setAddress(address)
        }

        loading = false
    }

    private fun setAddress(address: String?) {
        if (navheadView != null) {
            val tvAddress = navheadView.findViewById<AppCompatTextView>(R.id.tvAddress)!!
            // A null address keeps the previous text and only switches to the no-fix style and
            // background.
            if (address == null) {
                tvAddress.setTextAppearance(service, R.style.NavHeadTextAppearance_Address_NoFix)
                navheadView.background = service.resources.getDrawable(R.drawable.head_bg_nofix)
            } else {
                tvAddress.text = address
                tvAddress.setTextAppearance(service, R.style.NavHeadTextAppearance_Address_Fix)
                navheadView.background = service.resources.getDrawable(R.drawable.head_bg_fix)
            }
        }
    }

}
