/*
 * Wraps a SharedPreferences instance with typed write helpers and a string-set reader, and defines
 * the key names for the positions of the address, speed, altitude and bearing items. Every write
 * goes through its own editor and is applied at once.
 */
package se.lorronex.navextras.util;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SettingsManager {

    /**
     * Each group has four keys: x and y, each with an l and a p suffix.
     */
    public static final String ADDRESS_POSITION_Y_L = "navhead.address.pos.y.l";
    public static final String ADDRESS_POSITION_X_L = "navhead.address.pos.x.l";
    public static final String ADDRESS_POSITION_Y_P = "navhead.address.pos.y.p";
    public static final String ADDRESS_POSITION_X_P = "navhead.address.pos.x.p";
    public static final String SPEED_POSITION_Y_L = "navhead.speed.pos.y.l";
    public static final String SPEED_POSITION_X_L = "navhead.speed.pos.x.l";
    public static final String SPEED_POSITION_Y_P = "navhead.speed.pos.y.p";
    public static final String SPEED_POSITION_X_P = "navhead.speed.pos.x.p";
    public static final String ALTITUDE_POSITION_Y_L = "navhead.alt.pos.y.l";
    public static final String ALTITUDE_POSITION_X_L = "navhead.alt.pos.x.l";
    public static final String ALTITUDE_POSITION_Y_P = "navhead.alt.pos.y.p";
    public static final String ALTITUDE_POSITION_X_P = "navhead.alt.pos.x.p";
    public static final String BEARING_POSITION_Y_L = "navhead.bearing.pos.y.l";
    public static final String BEARING_POSITION_X_L = "navhead.bearing.pos.x.l";
    public static final String BEARING_POSITION_Y_P = "navhead.bearing.pos.y.p";
    public static final String BEARING_POSITION_X_P = "navhead.bearing.pos.x.p";
    /**
     * Each prefix is the shared start of four of the public key names above.
     */
    private static final String GROUP_NAVHEAD_ADDRESS = "navhead.address.";
    private static final String GROUP_NAVHEAD_SPEED = "navhead.speed.";
    private static final String GROUP_NAVHEAD_ALT = "navhead.alt.";
    private static final String GROUP_NAVHEAD_BEARING = "navhead.bearing.";

    /**
     * Supplied by the caller; every read and write here uses this one store.
     */
    private SharedPreferences sharedPreferences;

    public SettingsManager(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * A missing key yields a new empty set rather than null, so callers can iterate the result
     * directly.
     */
    public Set<String> getStrings(String key) {
        return sharedPreferences.getStringSet(key, new HashSet<>());
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so the
     * next read already sees the new value.
     */
    public void saveSetting(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void saveSetting(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public void saveSetting(String key, float value) {
        sharedPreferences.edit().putFloat(key, value).apply();
    }

    public void saveSetting(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * The boxed value is unboxed for putBoolean, so a null argument throws NullPointerException.
     */
    public void saveSetting(String key, Boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removing a key that is absent is a no-op.
     */
    public void removeSetting(String key) {
        sharedPreferences.edit().remove(key).apply();
    }


}
