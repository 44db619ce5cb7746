/*
 * Watches accessibility events and, when a real activity of another app comes to the foreground,
 * decides which heads-up features to run for it. The event's package and class are resolved
 * through the package manager, so only events whose class is a known activity count as an app
 * change. For each of altitude, bearing, speed and address, an extra is set on the NavHeadsService
 * intent only when that feature's enabled preference is true and the package is in its app list.
 * If any extra was set, the service is started with the package; otherwise it is stopped.
 */
package se.lorronex.navextras.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityEvent
import org.koin.android.ext.android.inject
import se.lorronex.navextras.R
import se.lorronex.navextras.util.SettingsManager
import timber.log.Timber

class WindowChangeDetectingService : AccessibilityService() {
    /**
     * Both settings sources come from Koin injection and are read fresh on every app change, so
     * preference edits apply at the next switch.
     */
    private val settingsManager : SettingsManager by inject()
    private val sp : SharedPreferences by inject()

    override fun onServiceConnected() {
        super.onServiceConnected()
        Timber.d("%s connected", WindowChangeDetectingService::class.java.name)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        Timber.d(event.toString())
        if (event.packageName != null && event.className != null) {
            val componentName = ComponentName(
                    event.packageName.toString(),
                    event.className.toString()
            )

            // Events from views or dialogs have class names that are not activities, so the lookup
            // returns null and the event is ignored.
            val activityInfo = tryGetActivity(componentName)
            val isActivity = activityInfo != null
            if (isActivity) {
                Timber.d("Current app: %s", componentName.packageName)
                Timber.d(event.toString())
                onAppChanged(event.packageName.toString())
            }
        }
    }

    private fun onAppChanged(appPackage: String) {
        val context = applicationContext
        // Our own screens are skipped, so opening settings neither stops nor restarts the heads
        // shown over the previous app.
        if (appPackage == "se.lorronex.navextras") {
            // We're being disturbed by our own app, do not continue
            return
        }

        val altApps = settingsManager.getStrings(context.getString(R.string.prefs_alt_apps))
        val navHeadsIntent = Intent(context, NavHeadsService::class.java)

        val altEnabled = sp.getBoolean(context.getString(R.string.prefs_alt_enabled), false)
        Timber.d("Altitude is %s", if (altEnabled) "enabled" else "disbled")
        // Set to true by any matching feature. For example, altitude enabled with the app in its
        // list while the other features are off gives only NH_ALT_ENABLED, and the service is
        // still started.
        var anyEnabled = false
        if (altEnabled && altApps.contains(appPackage)) {
            anyEnabled = true
            navHeadsIntent.putExtra(NavHeadsService.NH_ALT_ENABLED, true)
        }

        val bearApps = settingsManager.getStrings(context.getString(R.string.prefs_bearing_apps))
        val bearEnabled = sp.getBoolean(context.getString(R.string.prefs_bearing_enabled), false)
        Timber.d("Bearing is %s", if (bearEnabled) "enabled" else "disbled")
        if (bearEnabled && bearApps.contains(appPackage)) {
            anyEnabled = true
            navHeadsIntent.putExtra(NavHeadsService.NH_BEAR_ENABLED, true)
        }

        val speedApps = settingsManager.getStrings(context.getString(R.string.prefs_speed_apps))
        val speedEnabled = sp.getBoolean(context.getString(R.string.prefs_speed_enabled), false)
        Timber.d("Speed is %s", if (speedEnabled) "enabled" else "disbled")
        if (speedEnabled && speedApps.contains(appPackage)) {
            anyEnabled = true
            navHeadsIntent.putExtra(NavHeadsService.NH_SPEED_ENABLED, true)
        }

        val addressApps = settingsManager.getStrings(context.getString(R.string.prefs_address_apps))
        val addressEnabled = sp.getBoolean(context.getString(R.string.prefs_address_enabled), false)
        Timber.d("Address is %s", if (addressEnabled) "enabled" else "disbled")
        if (addressEnabled && addressApps.contains(appPackage)) {
            anyEnabled = true
            navHeadsIntent.putExtra(NavHeadsService.NH_ADDRESS_ENABLED, true)
        }

        // Each matching activity change sends a new start intent carrying the current feature
        // flags and package.
        if (anyEnabled) {
            navHeadsIntent.putExtra(NavHeadsService.APP_PACKAGE, appPackage)
            context.startService(navHeadsIntent)
        } else {
            // Stop all navheads
            Timber.d("No navhead started, exiting...")
            // This runs when the user switches to an app that is in no enabled list, or when every
            // feature is off.
            context.stopService(Intent(context, NavHeadsService::class.java))
        }
    }

    /**
     * A component the package manager can't resolve yields null rather than an exception.
     */
    private fun tryGetActivity(componentName: ComponentName): ActivityInfo? {
        return try {
            packageManager.getActivityInfo(componentName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Interruptions need no handling because the service keeps no state between events.
     */
    override fun onInterrupt() {}
}
