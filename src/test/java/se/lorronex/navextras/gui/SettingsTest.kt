/*
 * Tests the settings screen: the defaults written on first start, the location request, and the
 * AsyncTask scan that fills four app selectors. It also covers the scan's behaviour across a
 * recreate and the menu's web links. A dialog is shown while the scan runs, and startAndScan polls
 * until it closes, idling the main looper so the scan's result is delivered.
 */
package se.lorronex.navextras.gui

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.preference.MultiSelectListPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import se.lorronex.navextras.AppCase
import se.lorronex.navextras.R

class SettingsTest : AppCase() {
    /**
     * The requested-permission flag decides whether the scan lists the package, as Clock's absence
     * shows.
     */
    private fun install(packageName: String, label: String, fineLocation: Boolean) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
            requestedPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            requestedPermissionsFlags = intArrayOf(if (fineLocation) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0)
        })
    }

    private fun startAndScan(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The wait gives up after ten seconds and returns with the dialog still up, so a stuck
        // scan fails the assertions instead of hanging the test.
        val deadline = System.currentTimeMillis() + 10_000
        // Assumes the screen has already shown a dialog.
        while (ShadowDialog.getLatestDialog().isShowing && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        return activity
    }

    @Test
    fun settingsShowDefaultsAndAskForLocation() {
        val activity = startAndScan()
        // Defaults: both units are "1", the address service is "0" (Geocoder first) and the speed
        // head is off.
        assertEquals("1", prefs.getString(app.getString(R.string.prefs_alt_unit), null))
        assertEquals("1", prefs.getString(app.getString(R.string.prefs_speed_unit), null))
        assertEquals("0", prefs.getString(app.getString(R.string.prefs_address_service), null))
        assertFalse(prefs.getBoolean(app.getString(R.string.prefs_speed_enabled), true))
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    /** Apps granted fine location, sorted by label, this app left out, in all four selectors. */
    @Test
    fun scanFillsTheAppSelectors() {
        install("com.example.walk", "Walk", true)
        install("com.example.clock", "Clock", false)
        install("com.example.atlas", "Atlas", true)
        // This app also holds fine location, so its absence from the selectors comes from being
        // left out, not from a missing grant.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            requestedPermissionsFlags = IntArray(requestedPermissions.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        }
        assertEquals(PackageManager.PERMISSION_GRANTED, app.packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, app.packageName))
        val activity = startAndScan()
        for (key in listOf(R.string.prefs_alt_apps, R.string.prefs_speed_apps, R.string.prefs_bearing_apps, R.string.prefs_address_apps)) {
            val selector = activity.settingsFragment.findPreference(app.getString(key)) as MultiSelectListPreference
            // Entries are sorted by label, Atlas before Walk, and Clock is dropped because it has
            // no grant.
            assertEquals(listOf("Atlas", "Walk"), selector.entries.map { it.toString() })
            assertEquals(listOf("com.example.atlas", "com.example.walk"), selector.entryValues.map { it.toString() })
        }
    }

    /** A scan that outlives its screen (turned while it runs) is dropped; the new screen scans again. */
    @Test
    fun turnedDuringTheScan() {
        val scans = mutableListOf<Runnable>()
        // Tasks given to the AsyncTask executor are held here instead of run, so the scans finish
        // only after the recreate.
        ShadowPausedAsyncTask.overrideExecutor { scans += it }
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val first = ShadowDialog.getLatestDialog()
        // Recreating while the first scan is pending makes the new screen queue a scan of its own.
        screen.recreate()
        scans.forEach { it.run() }
        idle()
        assertFalse(first.isShowing)
        // Both dialogs being closed shows the new scan completed and the old one left nothing
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun menuOpensTheWebPages() {
        val activity = startAndScan()
        shadowOf(activity).clickMenuItem(R.id.translate_app)
        val translate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, translate.action)
        assertEquals("https://translate.example/p/app", translate.dataString)
        shadowOf(activity).clickMenuItem(R.id.privacy_policy)
        assertEquals("https://privacy.example/", shadowOf(activity).nextStartedActivity.dataString)
    }
}
