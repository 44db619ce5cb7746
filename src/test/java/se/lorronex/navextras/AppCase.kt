package se.lorronex.navextras

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.time.Duration
import android.preference.PreferenceManager
import java.nio.file.Path
import nominatim.NominatimStub
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import se.lorronex.navextras.service.NavHeadsService
import timber.log.Timber

/** Base of the tests: Robolectric, the host, creates App for each test; Koin and Timber are reset after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val prefs = PreferenceManager.getDefaultSharedPreferences(app)!!

    init {
        System.setProperty("navextras.nominatim.url", nominatimUrl)
    }

    @After
    fun tearDown() {
        stopKoin()
        Timber.uprootAll()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The view with that id in the newest head added to the window manager. */
    protected fun view(id: Int): View =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .last { it.findViewById<View>(id) != null }.findViewById(id)

    protected fun text(id: Int) = (view(id) as TextView).text.toString()

    private var fixes = 0

    /** A fix 1 s and about 1 km after the last one, as the passive request (1000 ms, 1 m) lets through. */
    protected fun gps(configure: Location.() -> Unit, provider: String = LocationManager.GPS_PROVIDER) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(provider).apply {
            latitude = 0.01 * ++fixes
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            configure()
        })
        idle()
    }

    protected fun grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Starts NavHeadsService for app com.example.maps with the given NH_*_ENABLED extras. */
    protected fun startHeads(vararg heads: String): ServiceController<NavHeadsService> {
        val intent = Intent(app, NavHeadsService::class.java).putExtra(NavHeadsService.APP_PACKAGE, "com.example.maps")
        heads.forEach { intent.putExtra(it, true) }
        return Robolectric.buildService(NavHeadsService::class.java, intent).create().startCommand(0, 1)
    }

    companion object {
        /**
         * The Nominatim stand-in of stubs/, so that no test asks the real server: the one that
         * -Dnavextras.nominatim.url names, else one started here.
         */
        private val nominatimUrl: String by lazy {
            System.getProperty("navextras.nominatim.url")
                ?: "http://localhost:${NominatimStub.start(0, Path.of(NominatimStub.PLACES)).port()}"
        }
    }
}
