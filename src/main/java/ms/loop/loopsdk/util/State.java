/*
 * Reads and writes typed values in the app-private shared preferences file "preferences", reached
 * through LoopSDK.applicationContext, which must be set before any call. Each method fetches the
 * SharedPreferences again and touches one key, or all keys for clear; the class holds no state of
 * its own.
 */
package ms.loop.loopsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import ms.loop.loopsdk.core.LoopSDK;

public class State {
    /**
     * All callers share this one file, so keys from every caller share one namespace.
     */
    private static final String PREFERENCE_FILENAME = "preferences";

    /**
     * A missing key reads as 0, as it does in the float and long getters. Reading a key stored
     * under another type throws ClassCastException.
     */
    static public int getInt(String key){
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        return settings.getInt(key, 0);
    }

    static public int getInt(String key, int defValue){
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    static public float getFloat(String key){
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        return settings.getFloat(key, 0);
    }

    static public long getLong(String key){
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        return settings.getLong(key, 0);
    }

    /**
     * Differs from getString only in what a missing key returns: "" here and null there.
     */
    static public String getStringEmpty(String key){
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    static public String getString(String key){
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    /**
     * A missing key reads as false.
     */
    static public boolean getBoolean(String key){
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    /**
     * Every setter, remove and clear commits with apply. The new value is visible in memory at
     * once, and the disk write happens later in the background.
     */
    static public void set(String key, float value) {
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        settings.edit().putFloat(key, value).apply();
    }

    static public void set(String key, int value) {
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        settings.edit().putInt(key, value).apply();
    }

    static public void set(String key, long value) {
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        settings.edit().putLong(key, value).apply();
    }

    static public void set(String key, String value) {
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        settings.edit().putString(key, value).apply();
    }

    static public void set(String key, boolean value) {
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(key, value).apply();
    }

    static public void remove(String key) {
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        settings.edit().remove(key).apply();
    }

    /**
     * Removes every key in the file, whichever code wrote it.
     */
    static public void clear() {
        SharedPreferences settings = LoopSDK.applicationContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        settings.edit().clear().apply();
    }

}
