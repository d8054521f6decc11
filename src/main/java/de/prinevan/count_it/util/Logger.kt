/*
 * Logging contract: a debug flag, plain messages, and errors with an optional throwable.
 */
package de.prinevan.count_it.util

interface Logger {
    fun isDebug(): Boolean
    fun log(logMessage: String)
    fun logError(logMessage: String, throwable: Throwable?)
}
