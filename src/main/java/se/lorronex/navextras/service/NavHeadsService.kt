/*
 * Runs as a foreground service that shows up to four floating heads (altitude, speed, bearing,
 * address) for another app and publishes passive location fixes and raw NMEA sentences through
 * LiveData. Each start intent names the foreground package and which heads to show. onStartCommand
 * builds the notification, registers for location only when overlay and both location permissions
 * are granted, enters the foreground, then enables the flagged heads. The package from the last
 * start is kept and reused when a configuration change rebuilds the visible heads. onDestroy stops
 * the location callbacks before hiding every head.
 */
package se.lorronex.navextras.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.android.inject
import se.lorronex.navextras.R
import se.lorronex.navextras.gui.AddressHead
import se.lorronex.navextras.gui.AltitudeHead
import se.lorronex.navextras.gui.BearingHead
import se.lorronex.navextras.gui.NavHead
import se.lorronex.navextras.gui.PermissionsActivity
import se.lorronex.navextras.gui.SpeedHead
import se.lorronex.navextras.network.PlaceLookupService
import se.lorronex.navextras.util.PermissionsHelper
import se.lorronex.navextras.util.SettingsManager
import timber.log.Timber

class NavHeadsService : LifecycleService(), LocationListener, OnNmeaMessageListener {
    private val settingsManager: SettingsManager by inject()
    private val permissionsHelper: PermissionsHelper by inject()
    private val sharedPreferences: SharedPreferences by inject()
    private val firebaseAnalytics: FirebaseAnalytics by inject()
    private val placeLookupService: PlaceLookupService by inject()
    private val locationManager: LocationManager by inject()

    /**
     * Written with setValue, which LiveData allows only on the main thread; the listeners are
     * registered from onStartCommand without a Looper, so their callbacks arrive on the main
     * thread.
     */
    private val _location = MutableLiveData<Location>()
    val location: LiveData<Location> = _location
    
    private val _nmea = MutableLiveData<String?>()
    val nmea: LiveData<String?> = _nmea

    private lateinit var altitudeHead: AltitudeHead
    private lateinit var speedHead: SpeedHead
    private lateinit var bearingHead: BearingHead
    private lateinit var addressHead: AddressHead

    /**
     * Set by every start intent that is not null and read again by toggleHead, so config changes
     * reuse the last package.
     */
    private lateinit var appInForeground: String

    override fun onCreate() {
        super.onCreate()

        // All four heads are built once per service instance; later start commands only enable
        // them and never create new ones.
        altitudeHead = AltitudeHead(this, settingsManager, sharedPreferences, firebaseAnalytics)
        bearingHead = BearingHead(this, settingsManager, sharedPreferences, firebaseAnalytics)
        speedHead = SpeedHead(this, settingsManager, sharedPreferences, firebaseAnalytics)
        addressHead = AddressHead(this, settingsManager, sharedPreferences, firebaseAnalytics, placeLookupService)
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.w("Intent: $intent")
        if (intent != null) {
            // Without the extra, the heads are enabled for this app's own package.
            appInForeground = intent.getStringExtra(APP_PACKAGE) ?: "se.lorronex.navextras"
            // A flag that is missing or false only skips enabling; a head enabled by an earlier
            // start stays shown.
            val altEnabled = intent.getBooleanExtra(NH_ALT_ENABLED, false)
            val speedEnabled = intent.getBooleanExtra(NH_SPEED_ENABLED, false)
            val bearEnabled = intent.getBooleanExtra(NH_BEAR_ENABLED, false)
            val addressEnabled = intent.getBooleanExtra(NH_ADDRESS_ENABLED, false)
            Timber.d("Package: %s", appInForeground)

            val channelId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists is harmless, so this runs on every
                    // start; with IMPORTANCE_NONE the system does not show the notification in the
                    // shade.
                    createNotificationChannel("my_service", "My Background Service")
                } else {
                    // For earlier versions of Android, use a default channel id
                    ""
                }

            val notificationBuilder = NotificationCompat.Builder(this, channelId)
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification)
            notificationBuilder.setContentTitle(getString(R.string.service_notification_title))
            notificationBuilder.setColor(applicationContext.resources.getColor(R.color.primaryColor))
            notificationBuilder.setContentText(getString(R.string.service_notificatil_text))

            // Open activity on notification click
            val notificationIntent = Intent(applicationContext, PermissionsActivity::class.java)
            // If PermissionsActivity is already in the task, activities above it are cleared
            // instead of stacking a new copy.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts,
            // replacing its extras each time.
            val openActivityIntent =
                PendingIntent.getActivity(
                    applicationContext,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            notificationBuilder.setContentIntent(openActivityIntent)

            // Without these permissions the service still goes foreground and enables heads, but
            // no fixes or NMEA sentences ever arrive.
            if (permissionsHelper.overlayEnabled() && permissionsHelper
                    .hasPermissions(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
            ) {
                // The passive provider only relays fixes other apps request, throttled here to at
                // most one per 1000 ms and 1 m moved; a repeated start with this same listener
                // replaces the earlier request.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 1f, this)
                locationManager.addNmeaListener(this)
            }

            Timber.d("Starting %s", NavHeadsService::class.java.simpleName)
            // Foreground status comes before the heads are enabled, so the notification exists
            // while the overlays appear.
            startForeground(NOTIFICATION_ID, notificationBuilder.build())

            if (altEnabled) {
                altitudeHead.enable(appInForeground)
            }
            if (speedEnabled) {
                speedHead.enable(appInForeground)
            }
            if (bearEnabled) {
                bearingHead.enable(appInForeground)
            }
            if (addressEnabled) {
                addressHead.enable(appInForeground)
            }
            // The notification intent is passed instead of the start intent; the returned start
            // mode decides whether the system restarts the service with a null intent.
            return super.onStartCommand(notificationIntent, flags, startId)
        } else {
            // The system restarts a killed sticky service without an intent, which names no heads:
            // the service stops until the next app switch starts it again.
            stopSelf()
            return START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        // Location updates and NMEA sentences stop before the heads are hidden. All four heads are
        // set in onCreate, so each one can be hidden here.
        locationManager.removeUpdates(this)
        locationManager.removeNmeaListener(this)
        altitudeHead.hide()
        bearingHead.hide()
        speedHead.hide()
        addressHead.hide()
        Timber.d("Stopping %s", NavHeadsService::class.java.simpleName)
        // true also removes the notification.
        stopForeground(true)
        super.onDestroy()
    }

    /**
     * Each enabled head is hidden and enabled again for the new orientation; disabled heads are
     * left untouched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Timber.i("New config, orientation: %s", newConfig.orientation)

        toggleHead(altitudeHead)
        toggleHead(bearingHead)
        toggleHead(speedHead)
        toggleHead(addressHead)
    }

    private fun toggleHead(head: NavHead) {
        if (head.isEnabled) {
            head.hide()
            head.enable(appInForeground)
        }
    }

    /**
     * Called only on Android O and above, where NotificationChannel exists; returns the id it was
     * given so the caller can pass it to the builder.
     */
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.createNotificationChannel(channel)

        return channelId
    }

    /**
     * Null fixes are dropped, so observers of location never receive null.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            _location.value = location
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    /**
     * Cancels the service notification and shows a toast naming the provider; location updates
     * stay registered and the service keeps running.
     */
    override fun onProviderDisabled(provider: String?) {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
        val msg = "GPS disabled, provider: $provider"
        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
    }
    
    /**
     * Sentences are published as received and the timestamp is discarded; null messages are
     * ignored.
     */
    override fun onNmeaMessage(message: String?, timestamp: Long) {
        if (message != null) {
            _nmea.value = message
        }
    }

    companion object {
        /**
         * Shared by startForeground and the cancel in onProviderDisabled, so both refer to the
         * same notification.
         */
        const val NOTIFICATION_ID = 1
        /**
         * Intent extra keys read by onStartCommand; whoever starts the service must use these
         * exact names.
         */
        const val APP_PACKAGE = "app_package"
        const val NH_ALT_ENABLED = "NH_ALT_ENABLED"
        const val NH_SPEED_ENABLED = "NH_SPEED_ENABLED"
        const val NH_BEAR_ENABLED = "NH_BEAR_ENABLED"
        const val NH_ADDRESS_ENABLED = "NH_ADDRESS_ENABLED"
    }
}
