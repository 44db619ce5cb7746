/*
 * Walks the user through missing permissions one at a time, driven by the view model's
 * currentPermission LiveData. Each resume hides the content, shows the spinner and calls
 * vm.init(), which posts the next missing permission. The observer puts that permission's texts in
 * place, points the button at the matching settings screen or runtime request, and then reveals
 * the content. When AllGood arrives, it launches SettingsActivity and finishes the host activity.
 */
package se.lorronex.navextras.gui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.vmadalin.easypermissions.EasyPermissions
import org.koin.androidx.viewmodel.ext.android.viewModel
import se.lorronex.navextras.R
import se.lorronex.navextras.databinding.FragmentPermissionsBinding

class PermissionsFragment : Fragment() {

    /**
     * Assigned in onCreateView, so setLoading and the observer may only run after that point.
     */
    private lateinit var binding: FragmentPermissionsBinding
    private val vm: PermissionsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentPermissionsBinding.inflate(inflater, container, false)

        binding.viewModel = vm

        // Content stays hidden behind the progress bar until a permission other than AllGood is
        // observed.
        setLoading(true)

        vm.currentPermission.observe(viewLifecycleOwner, { permission ->
            if (permission === PermissionsViewModel.Permission.AllGood) {
                // Finishing the host after starting SettingsActivity means Back does not return to
                // this screen.
                startActivity(Intent(requireContext(), SettingsActivity::class.java))
                activity?.finish()
            } else {
                binding.tvTitle.text = getString(permission.title)
                binding.tvDescription.text = getString(permission.description)
                // The listener is replaced on every emission, so the button always acts on the
                // permission currently shown.
                binding.btn.setOnClickListener {
                    when (permission) {
                        PermissionsViewModel.Permission.Accessibility -> {
                            val intentAccessibility =
                                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                            startActivityForResult(
                                intentAccessibility,
                                PermissionsActivity.REQUEST_CODE_ACCESSIBILITY
                            )
                        }
                        PermissionsViewModel.Permission.Location -> {
                            // The activity, not this fragment, is passed here, so the permission
                            // result goes to the activity. Request code 1 is also used by
                            // SettingsFragment.
                            EasyPermissions.requestPermissions(
                                requireActivity(),
                                getString(R.string.permissions_location_foreground_description),
                                REQUEST_CODE_LOCATION_PERMISSION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        }
                        PermissionsViewModel.Permission.Overlay -> {
                            // The "package:" URI opens the overlay settings entry for this app's
                            // own package name.
                            val intentOverlay = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${requireContext().packageName}")
                            )
                            startActivityForResult(
                                intentOverlay,
                                PermissionsActivity.REQUEST_CODE_OVERLAY
                            )
                        }
                        else -> {
                        }
                    }
                }
                setLoading(false)
            }
        })

        return binding.root
    }

    /**
     * Shows either the spinner alone or all five content views, never both at once.
     */
    fun setLoading(loading: Boolean) {
        if (loading) {
            binding.tvWelcome.visibility = View.GONE
            binding.tvWelcomeBody.visibility = View.GONE
            binding.tvTitle.visibility = View.GONE
            binding.tvDescription.visibility = View.GONE
            binding.btn.visibility = View.GONE
            binding.progressBar.visibility = View.VISIBLE
        } else {
            binding.tvWelcome.visibility = View.VISIBLE
            binding.tvWelcomeBody.visibility = View.VISIBLE
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvDescription.visibility = View.VISIBLE
            binding.btn.visibility = View.VISIBLE
            binding.progressBar.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the system settings screens opened
        // above, so a permission granted there is picked up by the fresh vm.init() check.
        setLoading(true)
        vm.init()
    }

    companion object {
        const val REQUEST_CODE_LOCATION_PERMISSION = 1

        fun newInstance() = PermissionsFragment()
    }

}
