/*
 * Keeps first-run and app-start bookkeeping in the default shared preferences, writing with
 * commit() so each value is stored before the call returns.
 */
package de.prinevan.count_it.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import de.prinevan.count_it.Constants
import de.prinevan.count_it.EventCounterApp
import org.joda.time.DateTime

object PrefUtils {

	/**
	 * A stored value of 0 counts as unset, so only the first call stores the current time and
	 * later calls keep it; the app instance is cast to a change listener and a ClassCastException
	 * follows if it is not one.
	 */
	@SuppressLint("ApplySharedPref")
	public fun doInitPrefs (ctx: Context) {
		val prefs  = PreferenceManager.getDefaultSharedPreferences(ctx)

		if (prefs.getLong(Constants.PREF_LAST_NOTIFICATION_COSUMED_AT, 0L) == 0L) {
			// Store the timestamp of the first initialisation.
			prefs.edit().putLong(Constants.PREF_LAST_NOTIFICATION_COSUMED_AT, DateTime.now().millis).commit()
		}
		prefs.registerOnSharedPreferenceChangeListener(EventCounterApp.getInstance() as SharedPreferences.OnSharedPreferenceChangeListener)
	}

	/**
	 * A missing counter reads as 1, so the first call stores 2 and the next stores 3.
	 */
	@SuppressLint("ApplySharedPref")
	public fun doIncrementAppStartCounter (ctx: Context) {
		val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
		val appStartCounter = prefs.getInt(Constants.KEY_APP_START_COUNT, 1)
		prefs.edit().putInt(Constants.KEY_APP_START_COUNT, appStartCounter + 1).commit()
	}
}
