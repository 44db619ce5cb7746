/*
 * Checks what reaches analytics and crash reporting by reading Robolectric's captured log under
 * the tags those libraries write to. Starting a head logs one navhead event.
 */
package se.lorronex.navextras

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import se.lorronex.navextras.service.NavHeadsService
import timber.log.Timber

class ReportsTest : AppCase() {
    @Test
    fun shownHeadIsLoggedToAnalytics() {
        grantAll()
        startHeads(NavHeadsService.NH_BEAR_ENABLED)
        // The filter drops any other analytics events, so only navhead events are compared.
        assertEquals(listOf("event navhead_enabled Bundle[{navhead=BearingHead}]"),
            ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.contains("navhead") })
    }

    /** Only errors that carry a throwable reach the crash reports. */
    @Test
    fun errorsWithAThrowableReachCrashReports() {
        val error = IllegalStateException("lookup failed")
        Timber.e(error, "failed")
        Timber.e("no throwable")
        Timber.w(RuntimeException("only a warning"))
        assertEquals(listOf(error), ShadowLog.getLogsForTag("FirebaseCrashlytics").map { it.throwable })
    }
}
