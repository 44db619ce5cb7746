/*
 * Shows the settings screen and fills its app selectors with installed apps that hold
 * fine-location permission. onCreate places the SettingsFragment and onPostCreate starts
 * LoadPackagesTask, which shows a blocking dialog, scans packages off the main thread, then hands
 * the matches to the fragment. onDestroy cancels the task and closes its dialog.
 */
package se.lorronex.navextras.gui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import se.lorronex.navextras.R;

import timber.log.Timber;

public class SettingsActivity extends AppCompatActivity  {

    /**
     * The same fragment instance that onCreate places is the one populateAppSelectors fills later,
     * so the two must stay one object.
     */
    SettingsFragment settingsFragment = new SettingsFragment();
    /**
     * An AsyncTask runs at most once, so each activity instance owns a fresh task and starts it
     * just once in onPostCreate.
     */
    LoadPackagesTask loadPackagesTask = new LoadPackagesTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With false, defaults from the preferences XML are written only the first time, so values
        // the user already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has committed the fragment, so the fragment exists by the time
        // results arrive.
        loadPackagesTask.execute();
    }

    @Override
    protected void onDestroy() {
        // A scan still running when the screen goes (turned, say) is dropped with its dialog; the
        // new screen runs its own.
        loadPackagesTask.cancel(false);
        if (loadPackagesTask.dlg != null) {
            loadPackagesTask.dlg.dismiss();
        }
        super.onDestroy();
    }

    private void populateAppSelectors(List<ApplicationInfo> applicationInfos) {
        settingsFragment.populateAppSelectors(applicationInfos);
    }

    class LoadPackagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set in onPreExecute; onDestroy checks it for null because the task may not have reached
         * that step yet.
         */
        ProgressDialog dlg;
        /**
         * Collects the matching apps during the scan and is read in onPostExecute once every
         * worker has been joined.
         */
        final List<ApplicationInfo> applicationsUsingGPS = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until onPostExecute or onDestroy
            // dismisses it.
            dlg = ProgressDialog.show(SettingsActivity.this, "", getString(R.string.loading), true, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            int nrThreads = Runtime.getRuntime().availableProcessors();
            List<List<ApplicationInfo>> appGroups = new ArrayList<List<ApplicationInfo>>();
            // appGroups holds the whole list as one group, so the loop below starts one worker per
            // group, here one.
            appGroups.add(apps);
            long t0 = System.currentTimeMillis();
            List<Thread> threads = new ArrayList<>(nrThreads);
            for (List<ApplicationInfo> partition : appGroups) {
                Thread t = new Thread(() -> {
                    for (ApplicationInfo appInfo : partition) {
                        String name = appInfo.loadLabel(getPackageManager()).toString();
                        try {
                            // Asks whether the package named in the fetched info is granted fine
                            // location; only granted apps are kept.
                            if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA).packageName) == PackageManager.PERMISSION_GRANTED) {
                                applicationsUsingGPS.add(appInfo);
                                Timber.d("Uses GPS: %s", name);
                                Timber.d("Package name: :%s", appInfo.packageName);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Timber.e(e, "Error fetching package info for %s", name);
                        }
                    }
                });
                t.setName("Nr " + appGroups.indexOf(partition));
                threads.add(t);
                t.start();
            }
            // Waits for every worker, so the list is complete before doInBackground returns.
            for (Thread t : threads) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Timber.e(e, "Error joining threads");
                }
            }
            Timber.d("2: %s", System.currentTimeMillis() - t0);
            Timber.d("p: " + applicationsUsingGPS.size() + "/" + apps.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, and AsyncTask skips it after cancel(), so a destroyed
            // screen's fragment is not filled.
            dlg.dismiss();
            populateAppSelectors(applicationsUsingGPS);
            super.onPostExecute(aVoid);
        }
    }
}
