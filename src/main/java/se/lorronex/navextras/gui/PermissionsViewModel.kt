/*
 * Decides which permission the user must grant next by checking accessibility, fine location and
 * overlay, in that order. It posts the first one that is missing, or AllGood when all three are
 * present. The Permission values carry the title and description string resources that the
 * fragment displays.
 */
package se.lorronex.navextras.gui

import android.Manifest
import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.vmadalin.easypermissions.EasyPermissions
import se.lorronex.navextras.R
import se.lorronex.navextras.util.PermissionsHelper

class PermissionsViewModel(
    app: Application,
    private val permissionsHelper: PermissionsHelper
) : AndroidViewModel(app) {

    enum class Permission(@StringRes val title: Int, @StringRes val description: Int) {
        Accessibility(
            R.string.permissions_accessibility_title,
            R.string.permissions_accessibility_description
        ),
        Location(
            R.string.permissions_location_title,
            R.string.permissions_location_foreground_description
        ),
        Overlay(R.string.permissions_overlay_title, R.string.permissions_overlay_description),
        /**
         * Both resource ids are zero, so this value must not reach getString; the fragment
         * branches on AllGood before reading them.
         */
        AllGood(0, 0)
    }

    /**
     * postValue delivers on the main thread later, so if init runs twice before delivery,
     * observers see only the last value.
     */
    val currentPermission: MutableLiveData<Permission> = MutableLiveData()

    fun init() {
        when {
            !permissionsHelper.isAccessibilityServiceEnabled() -> {
                currentPermission.postValue(Permission.Accessibility)
            }
            !EasyPermissions.hasPermissions(
                getApplication(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) -> {
                currentPermission.postValue(Permission.Location)
            }
            !permissionsHelper.overlayEnabled() -> {
                currentPermission.postValue(Permission.Overlay)
            }
            else -> currentPermission.postValue(Permission.AllGood)
        }
    }

}
