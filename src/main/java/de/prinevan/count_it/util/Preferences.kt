/*
 * Abstracts a small key-value store that is read by key with a fallback default and written
 * through an Editor whose put and remove calls chain and end with commit().
 */
package de.prinevan.count_it.util

interface Preferences {
	public operator fun  contains (key: String): Boolean
	public fun  edit ():Editor
	public fun getBoolean(key: String, defValue: Boolean): Boolean
	public fun  getString(key: String, defValue: String?): String?

	interface Editor {
		public fun putBoolean(key: String, value: Boolean): Editor
		public fun  putString(key: String, value: String): Editor
		public fun remove(key: String): Editor
		public fun commit()
	}
}
