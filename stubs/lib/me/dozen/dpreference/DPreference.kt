/*
 * Stand-in for DPreference (me.dozen.dpreference), a preference store shared across processes,
 * which no registry serves: only the members this app calls, kept in the app's SharedPreferences
 * file of the given name (this app runs in one process).
 */
package me.dozen.dpreference

import android.content.Context

class DPreference(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getPrefString(key: String, defaultValue: String): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    fun setPrefString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
