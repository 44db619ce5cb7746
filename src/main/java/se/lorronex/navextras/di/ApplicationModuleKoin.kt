/*
 * Koin module declaring the app's singletons and the permissions view model; each single is built
 * once on first request, and get() resolves its arguments by type from this same graph, with the
 * Context supplied by androidContext in App.
 */
package se.lorronex.navextras.di

import android.content.Context
import android.location.LocationManager
import android.preference.PreferenceManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

import se.lorronex.navextras.gui.PermissionsViewModel
import se.lorronex.navextras.network.LocationIQServiceGenerator
import se.lorronex.navextras.network.PlaceLookupService
import se.lorronex.navextras.util.CrashlyticsLogger
import se.lorronex.navextras.util.PermissionsHelper
import se.lorronex.navextras.util.SettingsManager

val appModule = module {

    single { FirebaseAnalytics.getInstance(get<Context>()) }

    single { FirebaseCrashlytics.getInstance() }

    single { CrashlyticsLogger(get()) }

    single { SettingsManager(get()) }

    single { PreferenceManager.getDefaultSharedPreferences(get()) }

    single { PermissionsHelper(get()) }

    single { LocationIQServiceGenerator.newService() }

    // Its four arguments are resolved by type; a missing or ambiguous type fails only when this
    // single is first requested.
    single { PlaceLookupService(get(), get(), get(), get()) }

    // The cast assumes the system returns a LocationManager for this service name.
    single { get<Context>().getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    // View models
    viewModel { PermissionsViewModel(get(), get()) }

}
