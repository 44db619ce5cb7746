/*
 * Turns meters and meters per second into whole display numbers, using a factor picked by the
 * user's unit preference, and rounds the result.
 */
package se.lorronex.navextras.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.lorronex.navextras.R;

public class UnitsConverter {
    public static long convertMeters(Context context, double meters) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        float factor;
        // A missing preference reads as "1", and a non-numeric stored value makes Integer.valueOf
        // throw NumberFormatException.
        int altUnit = Integer.valueOf(sharedPref.getString(context.getString(R.string.prefs_alt_unit), "1"));
        switch (altUnit) {
        case 0:
            // Unit 0 keeps meters, so 100.4 rounds to 100; any other value scales, so 100 becomes
            // round(328.08) = 328.
            factor = 1;
            break;
        default:
            factor = 3.2808f;
        }
        return Math.round(meters * factor);
    }

    public static long convertMetersPerSecond(Context context, double meterPerSecond) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int speedUnit = Integer.valueOf(sharedPref.getString(context.getString(R.string.prefs_speed_unit), "1"));
        switch (speedUnit) {
        case 0:
            return Math.round(meterPerSecond * 3.6);
        case 1:
            // The missing preference picks this case, so 10 gives round(22.36936) = 22.
            return Math.round(meterPerSecond * 2.236936);
        case 3:
            return Math.round(meterPerSecond * 1.943844);
        case 4:
            return Math.round(meterPerSecond * 3.28084);
        default:
            // Unit 2 and unknown values fall through here and return the input rounded, so 4.6
            // gives 5.
            return Math.round(meterPerSecond);
        }
    }
}
