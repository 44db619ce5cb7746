/*
 * Tests the address head, which names the place of a fix by asking the platform Geocoder or a
 * Nominatim server first and the other as fallback, as the address-service preference chooses.
 * Each test starts the head service and uses reflection to get the head and to script the
 * Geocoder's answer inside the Koin-held lookup service. It then feeds fixes and waits for each
 * lookup to finish before reading the shown text and its colour.
 */
package se.lorronex.navextras.gui

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.widget.TextView
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.runBlocking
import nominatim.NominatimStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import se.lorronex.navextras.AppCase
import se.lorronex.navextras.R
import se.lorronex.navextras.network.PlaceLookupService
import se.lorronex.navextras.service.NavHeadsService

class AddressTest : AppCase() {
    private val stockholm: Location.() -> Unit = { latitude = 59.3196; longitude = 18.0712 }

    private fun startAddressHead(service: String, geocoderPlace: String?): AddressHead {
        // "0" asks the Geocoder first and "1" asks Nominatim first, as the two fallback tests
        // show. The preference is written before startHeads.
        prefs.edit().putString(app.getString(R.string.prefs_address_service), service).apply()
        grantAll()
        val heads = startHeads(NavHeadsService.NH_ADDRESS_ENABLED).get()
        geocoderAnswers(geocoderPlace)
        return ReflectionHelpers.getField(heads, "addressHead")
    }

    private fun geocoderAnswers(place: String?) {
        val lookup = GlobalContext.get().get<PlaceLookupService>()
        // A null place scripts an empty result list, which makes the Geocoder find nothing.
        shadowOf(ReflectionHelpers.getField<Geocoder>(lookup, "geoCoder"))
            .setFromLocation(listOfNotNull(place?.let { Address(Locale.ROOT).apply { locality = it } }))
    }

    /** Waits for the running lookup, then for its result on the main thread. */
    private fun awaitLookup(head: AddressHead) {
        // The lookup runs off the test thread and this loop has no time limit. Idle then runs on
        // the main looper whatever the lookup's end queued there.
        while (head.loading) Thread.sleep(10)
        idle()
    }

    private fun lookUp(head: AddressHead, fix: Location.() -> Unit) {
        // Zeroing lastUpdate clears the place_interval wait, so the fix from gps starts a lookup
        // at once.
        head.lastUpdate = 0
        gps(fix)
        awaitLookup(head)
    }

    private fun color() = (view(R.id.tvAddress) as TextView).currentTextColor

    @Test
    fun geocoderFirstFallsBackToNominatim() {
        val head = startAddressHead("0", "Lund")
        lookUp(head, stockholm)
        assertEquals("Lund", text(R.id.tvAddress))
        geocoderAnswers(null)
        // The Geocoder now finds nothing, so this name comes from the Nominatim server with the
        // default places.
        lookUp(head, { latitude = 59.318; longitude = 18.07 })
        assertEquals("Södermalm", text(R.id.tvAddress))
        assertEquals(app.getColor(R.color.head_text_fix), color())
    }

    @Test
    fun nominatimFirstFallsBackToGeocoder() {
        // A Nominatim stand-in whose place near Stockholm has no part coarse enough for zoom 14.
        val places = Files.createTempFile("places", ".csv")
        // Slussen has only a neighbourhood, so near Stockholm Nominatim gives no name and the
        // Geocoder's Lund is shown instead. Kiruna has a city and is found.
        Files.writeString(places, "lat,lon,neighbourhood,city\n59.3,18.0,Slussen,\n67.85,20.22,,Kiruna\n")
        // The override lasts only for this test, because each new test instance's initialiser
        // writes the shared server's URL back.
        System.setProperty("navextras.nominatim.url", "http://localhost:${NominatimStub.start(0, places).port()}")
        val head = startAddressHead("1", "Lund")
        lookUp(head, { latitude = 67.8; longitude = 20.2 })
        assertEquals("Kiruna", text(R.id.tvAddress))
        lookUp(head, stockholm)
        assertEquals("Lund", text(R.id.tvAddress))
    }

    /** No network asks neither service; a failed lookup keeps the last name with the no-fix style. */
    @Test
    fun failedLookupKeepsTheLastName() {
        val head = startAddressHead("0", "Lund")
        lookUp(head, stockholm)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network, getPlaceName answers null even for a fresh location.
        assertNull(runBlocking { GlobalContext.get().get<PlaceLookupService>().getPlaceName(Location("gps")) })
        lookUp(head, { latitude = 59.318; longitude = 18.07 })
        assertEquals("Lund", text(R.id.tvAddress))
        // The kept name turns to the no-fix colour, so it still shows but is marked stale.
        assertEquals(app.getColor(R.color.head_text_nofix), color())
    }

    /** Fixes that come while a lookup runs, or within place_interval of its start, start none. */
    @Test
    fun lookupsNeverOverlapAndWaitTheInterval() {
        val head = startAddressHead("0", null)
        // Calling onLocationChanged directly skips gps's one-second step. All three fixes fall at
        // the moment the first lookup starts.
        head.onLocationChanged(Location("gps").apply(stockholm))
        // This fix arrives while the first lookup is still loading, so it is dropped.
        head.onLocationChanged(Location("gps").apply { latitude = 67.85; longitude = 20.22 })
        awaitLookup(head)
        // The lookup has finished, but the place_interval since its start has not passed, so
        // loading stays false.
        head.onLocationChanged(Location("gps").apply { latitude = 67.85; longitude = 20.22 })
        assertEquals(false, head.loading)
        // Södermalm belongs to the Stockholm fix, which shows that neither Kiruna fix was looked
        // up.
        assertEquals("Södermalm", text(R.id.tvAddress))
    }
}
