/*
 * A legacy preference screen built from R.xml.preferences, with an options menu. When its view is
 * created, it asks for fine location if that permission is missing. populateAppSelectors fills
 * four multi-select preferences with the same list of installed apps, sorted by label, and stores
 * package names as the values. Two menu items open external web pages through ACTION_VIEW intents,
 * and any other item falls through to the superclass.
 */
package se.lorronex.navextras.gui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.preference.MultiSelectListPreference
import android.preference.PreferenceFragment
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import com.vmadalin.easypermissions.EasyPermissions
import se.lorronex.navextras.R
import timber.log.Timber
import java.util.TreeMap

class SettingsFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.preferences)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Asks for fine location on each view creation while it is missing.
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // This reuses PermissionsFragment's request code and the same rationale text, so both
            // screens issue an identical location request.
            EasyPermissions.requestPermissions(
                activity,
                getString(R.string.permissions_location_foreground_description),
                PermissionsFragment.REQUEST_CODE_LOCATION_PERMISSION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Each key must name a MultiSelectListPreference in the preferences XML. If a key is missing
     * or names another type, the cast throws. An empty apps list leaves all four selectors with no
     * choices.
     */
    fun populateAppSelectors(apps: List<ApplicationInfo>) {
        val prefAltAppSelectList = preferenceManager
            .findPreference(getString(R.string.prefs_alt_apps)) as MultiSelectListPreference
        val prefBearingAppSelectList = preferenceManager
            .findPreference(getString(R.string.prefs_bearing_apps)) as MultiSelectListPreference
        val prefSpeedAppSelectList = preferenceManager
            .findPreference(getString(R.string.prefs_speed_apps)) as MultiSelectListPreference
        val prefAddressAppSelectList = preferenceManager
            .findPreference(getString(R.string.prefs_address_apps)) as MultiSelectListPreference

        val appNames = getAppNames(apps)

        // Labels and package names come from the same sorted map, so index i matches in both
        // arrays. For example, {"Bike"→c.d, "Maps"→a.b} gives entries [Bike, Maps] and entryValues
        // [c.d, a.b].
        prefAltAppSelectList.entryValues = appNames.values.toTypedArray()
        prefAltAppSelectList.entries = appNames.keys.toTypedArray()

        prefBearingAppSelectList.entryValues = appNames.values.toTypedArray()
        prefBearingAppSelectList.entries = appNames.keys.toTypedArray()

        prefSpeedAppSelectList.entryValues = appNames.values.toTypedArray()
        prefSpeedAppSelectList.entries = appNames.keys.toTypedArray()

        prefAddressAppSelectList.entryValues = appNames.values.toTypedArray()
        prefAddressAppSelectList.entries = appNames.keys.toTypedArray()
    }

    private fun getAppNames(apps: List<ApplicationInfo>): Map<String, String> {
        // The TreeMap orders keys by case-sensitive String order, so "Zeta" sorts before "alpha".
        // Two apps sharing a label keep only the package seen later.
        val appNames: MutableMap<String, String> = TreeMap()
        for (appInfo in apps) {
            // A package with this exact name is left out of every selector.
            if ("se.lorronex.navextras" == appInfo.packageName) {
                continue
            }
            // A null label is logged and skipped rather than added under a placeholder key.
            val appName = appInfo.loadLabel(activity.applicationContext.packageManager)
            if (appName != null) {
                appNames[appName.toString()] = appInfo.packageName
            } else {
                Timber.d("Could not find app name for package: %s", appInfo.packageName)
            }
        }
        return appNames
    }

    @SuppressLint("QueryPermissionsNeeded")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item or an unknown id goes to the superclass, while the two handled ids report
        // true.
        return when (item?.itemId) {
            R.id.translate_app -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://translate.example/p/app")
                    ),
                    null
                )
                true
            }
            R.id.privacy_policy -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://privacy.example/")
                    ),
                    null
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
