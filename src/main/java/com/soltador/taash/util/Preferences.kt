/*
 * Wraps one private SharedPreferences file named "taash" with typed get and put calls; writes use
 * apply, so they are saved asynchronously while later reads see the new value at once.
 */
package com.soltador.taash.util

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {
    private val prefsName = "taash"
    /**
     * The application context is used so keeping this object does not hold an activity alive.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun putBoolean(key: String, value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun putString(key: String, value: String) {
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * A missing key reads as false.
     */
    fun getBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    /**
     * A missing key returns a single space, not null or empty.
     */
    fun getString(key: String): String {
        return prefs.getString(key, " ")!!
    }

    fun putInt(key: String, value: Int) {
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun getInt(key: String): Int {
        return prefs.getInt(key, 0)
    }

    fun putLong(key: String, value: Long) {
        val editor = prefs.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun getLong(key: String): Long {
        return prefs.getLong(key, 0L)
    }
}
