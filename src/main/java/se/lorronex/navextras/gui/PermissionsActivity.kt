/*
 * Shows the permissions screen by placing a new PermissionsFragment in the layout container, and
 * forwards runtime permission results to EasyPermissions.
 */
package se.lorronex.navextras.gui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.vmadalin.easypermissions.EasyPermissions
import se.lorronex.navextras.R

class PermissionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DataBindingUtil.setContentView<ViewDataBinding>(
            this,
            R.layout.activity_permissions
        )

        // Adds the fragment under its simple class name as a tag.
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.permissions_fragment_container,
                PermissionsFragment.newInstance(),
                PermissionsFragment::class.java.simpleName
            )
            commit()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes this activity to EasyPermissions as a receiver for its result callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    companion object {
        /**
         * Separate request codes let results from the overlay and accessibility requests be told
         * apart.
         */
        const val REQUEST_CODE_OVERLAY = 1
        const val REQUEST_CODE_ACCESSIBILITY = 2
    }
}
