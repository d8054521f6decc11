/*
 * Adapts the default SharedPreferences to the Preferences interface. Reads delegate straight to
 * SharedPreferences, while edit() wraps a fresh SharedPreferences.Editor whose changes are written
 * only when commit() is called.
 */
package de.prinevan.count_it.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class AndroidPreferences(
    ctx: Context
) : Preferences {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    override fun getString(key: String, defValue: String?) = prefs.getString(key, defValue)

    override fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

    override fun contains(key: String) =prefs.contains(key)

    /**
     * Each call returns a new editor. The lint suppression covers edit() being called without
     * commit() in this method.
     */
    @SuppressLint("CommitPrefEdits")
    override fun edit(): Preferences.Editor = EditorImpl(prefs.edit())

    private class EditorImpl(
        internal var editor: SharedPreferences.Editor
    ) : Preferences.Editor {
        override fun putString(key: String, value: String): Preferences.Editor {
            editor.putString(key, value)
            return this
        }

        override fun putBoolean(key: String, value: Boolean): Preferences.Editor {
            editor.putBoolean(key, value)
            return this
        }

        override fun remove(key: String): Preferences.Editor {
            editor.remove(key)
            return this
        }

        // commit() writes synchronously, and its boolean success result is discarded.
        override fun commit() {
            editor.commit()
        }
    }
}
