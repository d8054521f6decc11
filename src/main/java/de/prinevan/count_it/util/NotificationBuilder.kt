/*
 * Declares a chainable builder contract for notifications: every setter returns the builder, so
 * calls can be chained, while build() returns nothing, so what happens to the finished
 * notification is up to the implementation.
 */
package de.prinevan.count_it.util

import android.app.Notification
import android.app.PendingIntent
import android.support.v4.app.NotificationCompat
import org.joda.time.DateTime

interface  NotificationBuilder {

    /**
     * Four settings covering no alert, vibration only, sound only, or sound plus vibration.
     */
    public enum class AnnoyanceLevel {NONE, VIBRATION_ONLY, SOUND_ONLY, SOUND_PLUS_VIBRATION}
    public fun setTitle (title: String) : NotificationBuilder
    public fun setContent (text: String) : NotificationBuilder
    public fun setWhen (timestamp: DateTime) : NotificationBuilder
    public fun setAnnoyanceLevel (annoyanceLevel: AnnoyanceLevel) : NotificationBuilder
    /**
     * Visibility and priority are plain ints, so this contract puts no limit on their range.
     */
    public fun setVisibility (visibility: Int) : NotificationBuilder
    public fun setPublicVersion (notification: Notification): NotificationBuilder
    public fun setSmallIconId (id: Int): NotificationBuilder
    public fun setContentTitle (title: String) : NotificationBuilder
    public fun setContentText (text: String) : NotificationBuilder
    public fun setPriority (priority: Int) : NotificationBuilder
    public fun setTag (tag: String) : NotificationBuilder
    public fun setId (id: Int) : NotificationBuilder
    public fun setPendingIntent (pendingIntent: PendingIntent) : NotificationBuilder
    public fun setStyle (style: NotificationCompat.Style) : NotificationBuilder
    public fun setLocalOnly (localOnly: Boolean): NotificationBuilder
    /**
     * Ends a chain of setter calls and returns Unit, not a Notification.
     */
    public fun build ()
    public fun removeGroupNotificationIfNecessary ()
    public fun createNotificationChannel ()
}
