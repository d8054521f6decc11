package de.prinevan.count_it.util

/**
 * Android-specific implementation of the [Logger].
 */
class AndroidLogger : Logger {
    override fun isDebug(): Boolean {
        return false
    }

    override fun log(logMessage: String) {
        // Debug messages are discarded; only errors reach the Android log.
    }

    override fun logError(logMessage: String, throwable: Throwable?) {
        // A null throwable logs the message alone, without a stack trace.
        android.util.Log.e("messticker", logMessage, throwable)
    }
}
