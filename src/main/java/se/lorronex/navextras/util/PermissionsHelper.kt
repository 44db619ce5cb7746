/*
 * Checks runtime permissions, the overlay permission and whether the window-detecting
 * accessibility service is enabled, all through the given context.
 */
package se.lorronex.navextras.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import se.lorronex.navextras.service.WindowChangeDetectingService

class PermissionsHelper(val context: Context) {
    fun hasPermissions(permissions: List<String>): Boolean {
        // Below API 23 permissions are granted at install, so the result stays true. Otherwise the
        // loop stops at the first denied permission, and an empty list gives true.
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val iterator = permissions.iterator()
            while (result && iterator.hasNext()) {
                val perm = iterator.next()
                result = ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
            }
        }
        return result
    }

    fun overlayEnabled(): Boolean {
        // Before API 23 no overlay permission exists, so overlays are treated as allowed.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> canDrawOverlays()
            else -> true
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun canDrawOverlays(): Boolean {
        return Settings.canDrawOverlays(context)
    }

    fun isAccessibilityServiceEnabled(): Boolean {
        val service = ComponentName(context, WindowChangeDetectingService::class.java)

        val settingValue = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // A missing or empty setting means no accessibility service is enabled at all.
        if (settingValue == null || settingValue == "") {
            return false
        }

        // The setting holds flattened component names separated by colons, e.g. "pkg/.A:pkg2/.B".
        // Each name is unflattened and compared with this app's service, and entries that can't be
        // parsed are skipped.
        val splitter = TextUtils.SimpleStringSplitter(':')
        splitter.setString(settingValue)
        while (splitter.hasNext()) {
            val componentNameString = splitter.next()
            val enabledService = ComponentName.unflattenFromString(componentNameString)
            if (enabledService != null && enabledService == service) {
                return true
            }
        }

        return false
    }
}
