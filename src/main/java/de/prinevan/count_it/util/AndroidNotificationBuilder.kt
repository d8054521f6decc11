/*
 * Collects notification settings through chained setters, then build() turns them into a
 * NotificationCompat notification and posts it under the stored tag and id, first posting a group
 * summary when one is needed. The annoyance level drives two things: the channel the notification
 * is posted to on Oreo and later, and the vibration and sound defaults used on older devices.
 * createNotificationChannel creates the four channels that getChannelId can name, so on API 26+ it
 * is expected to run before build(). Setter state lives in fields and is never reset, so values
 * from one build() carry into the next unless overwritten. removeGroupNotificationIfNecessary
 * clears everything once the summary is the only notification left.
 */
package de.prinevan.count_it.util

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import org.joda.time.DateTime

class AndroidNotificationBuilder(
    val ctx: Context,
    val prefs: Preferences,
    val logger: Logger
) : NotificationBuilder {
    /**
     * Default id, used when setId is never called; posting again with the same tag and id replaces
     * the earlier notification.
     */
    private var notificationId = 10
    private var smallIconId: Int = 0
    private var notificationTag = "count_it"
    /**
     * The nullable fields below are applied in build() only when they have been set.
     */
    private var style: NotificationCompat.Style? = null
    private var timestamp: DateTime? = null
    private var publicVersion: Notification? = null
    private var contentIntent: PendingIntent? = null
    /**
     * Assigned only in build(); applyAnnoyanceLevel and issueSpecificNotification read it, so they
     * must run after that assignment.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(ctx)
    private var contentTitle = ""
    private var contentText = ""
    private var annoyanceLevel: NotificationBuilder.AnnoyanceLevel = NotificationBuilder.AnnoyanceLevel.NONE

    override fun setId(id: Int): NotificationBuilder {
        this.notificationId = id
        return this
    }

    override fun setSmallIconId(id: Int): NotificationBuilder {
        smallIconId = id
        return this
    }

    override fun setStyle(style: NotificationCompat.Style): NotificationBuilder {
        this.style = style
        return this
    }

    override fun setPublicVersion(notification: Notification): NotificationBuilder {
        this.publicVersion = notification
        return this
    }

    private var localOnly = false
    override fun setLocalOnly(localOnly: Boolean): NotificationBuilder {
        this.localOnly = localOnly
        return this
    }

    private var priority = NotificationCompat.PRIORITY_MIN
    override fun setPriority(priority: Int): NotificationBuilder {
        this.priority = priority
        return this
    }

    override fun setContentTitle(title: String): NotificationBuilder {
        this.contentTitle = title
        return this
    }

    override fun setContentText(text: String): NotificationBuilder {
        this.contentText = text
        return this
    }

    /**
     * 0 equals VISIBILITY_PRIVATE.
     */
    private var visibility: Int = 0
    override fun setVisibility(visibility: Int): NotificationBuilder {
        this.visibility = visibility
        return this
    }

    override fun setPendingIntent(pendingIntent: PendingIntent): NotificationBuilder {
        this.contentIntent = pendingIntent
        return this
    }

    override fun setAnnoyanceLevel(annoyanceLevel: NotificationBuilder.AnnoyanceLevel): NotificationBuilder {
        this.annoyanceLevel = annoyanceLevel
        return this
    }

    override fun setTag(tag: String): NotificationBuilder {
        this.notificationTag = tag
        return this
    }

    override fun setWhen(timestamp: DateTime): NotificationBuilder {
        this.timestamp = timestamp
        return this
    }

    /**
     * Writes the same field as setContentTitle, so whichever of the two is called last wins.
     */
    override fun setTitle(title: String): NotificationBuilder {
        contentTitle = title
        return this
    }

    /**
     * Shares contentText with setContentText; the last call wins.
     */
    override fun setContent(text: String): NotificationBuilder {
        this.contentText = text
        return this
    }

    override fun build() {
        // The channel is chosen from the current annoyanceLevel, so setAnnoyanceLevel must come
        // before build(). The DEFAULT_LIGHTS defaults set here are replaced by
        // applyAnnoyanceLevel.
        notificationBuilder = NotificationCompat.Builder(ctx, getChannelId())
            .setContentTitle(contentTitle)
            .setSmallIcon(smallIconId)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setGroup(KEY_GROUP_NAME)
            .setContentText(contentText)
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setLocalOnly(localOnly)
            .setPriority(priority)
            .setVisibility(visibility)
        if (style != null) notificationBuilder.setStyle(style)
        // The !! is needed because a mutable property cannot be smart-cast after the null check.
        if (timestamp != null) notificationBuilder.setWhen(timestamp!!.millis)
        if (publicVersion != null) notificationBuilder.setPublicVersion(publicVersion)
        if (contentIntent != null) notificationBuilder.setContentIntent(contentIntent)
        // Runs after the optional setters and replaces the defaults flags set above.
        applyAnnoyanceLevel()
        logger.log("building notifications")
        // The summary is posted before the individual notification.
        issueGroupNotification()
        issueSpecificNotification()
    }

    private fun applyAnnoyanceLevel() {
        // For example, VIBRATION_ONLY on a pre-Oreo device gives DEFAULT_VIBRATE or 0 or
        // DEFAULT_LIGHTS. On Oreo or later the same level gives DEFAULT_VIBRATE or DEFAULT_LIGHTS,
        // with the sound left to the channel.
        val vibrationLevel = when (annoyanceLevel) {
            NotificationBuilder.AnnoyanceLevel.NONE,
            NotificationBuilder.AnnoyanceLevel.SOUND_ONLY -> 0
            NotificationBuilder.AnnoyanceLevel.VIBRATION_ONLY,
            NotificationBuilder.AnnoyanceLevel.SOUND_PLUS_VIBRATION -> Notification.DEFAULT_VIBRATE
        }
        // From Oreo on, sound is controlled by the notification channel
        val soundLevel = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getSoundLevelForPreOreoDevices(annoyanceLevel)
        } else {
            0
        }
        notificationBuilder.setDefaults(vibrationLevel or soundLevel or Notification.DEFAULT_LIGHTS)
    }

    private fun getSoundLevelForPreOreoDevices(annoyanceLevel: NotificationBuilder.AnnoyanceLevel): Int {
        return when (annoyanceLevel) {
            NotificationBuilder.AnnoyanceLevel.NONE,
            NotificationBuilder.AnnoyanceLevel.VIBRATION_ONLY -> 0
            NotificationBuilder.AnnoyanceLevel.SOUND_ONLY,
            NotificationBuilder.AnnoyanceLevel.SOUND_PLUS_VIBRATION -> Notification.DEFAULT_SOUND
        }
    }

    /**
     * Builds from the shared builder and posts under notificationTag and notificationId.
     */
    private fun issueSpecificNotification() {
        val notification = notificationBuilder.build()
        logger.log("notification: $notification")
        notificationManager.notify(notificationTag, notificationId, notification)
    }

    private fun issueGroupNotification() {
        if (notificationSummaryIsNecessary()) {
            // The summary goes to the low-importance channel with no defaults, so it neither
            // sounds nor vibrates.
            val channelId = Type.getChannelIdForType(Type.WITHOUT_ANYTHING)
            val builder = NotificationCompat.Builder(ctx, channelId)
                .setContentTitle("Count It!")
                .setSmallIcon(smallIconId)
                .setGroupSummary(true)
                .setDefaults(0)
                .setGroup(KEY_GROUP_NAME)
            // Uses the fixed summary id, so a repeated post replaces the earlier summary rather
            // than adding another one.
            notificationManager.notify(notificationTag, ID_SUMMARY_NOTIFICATION, builder.build())
            logger.log("group notification issued")
        }
    }

    private fun notificationSummaryIsNecessary(): Boolean {
        // Below N no summary is ever posted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // forEach is inline, so this return false leaves notificationSummaryIsNecessary
            // itself. Only the id is compared, not the tag.
            manager.activeNotifications?.forEach { barNotification -> if (barNotification.id == ID_SUMMARY_NOTIFICATION) return false }
            true
        } else {
            false
        }
    }

    /**
     * The four levels map one-to-one onto the four channel types; SOUND_PLUS_VIBRATION uses
     * DEFAULT.
     */
    private fun getChannelId(): String {
        return when (annoyanceLevel) {
            NotificationBuilder.AnnoyanceLevel.NONE ->
                Type.getChannelIdForType(Type.WITHOUT_ANYTHING)
            NotificationBuilder.AnnoyanceLevel.VIBRATION_ONLY ->
                Type.getChannelIdForType(Type.WITH_VIBRATION_ONLY)
            NotificationBuilder.AnnoyanceLevel.SOUND_ONLY ->
                Type.getChannelIdForType(Type.WITH_AUDIO_ONLY)
            NotificationBuilder.AnnoyanceLevel.SOUND_PLUS_VIBRATION ->
                Type.getChannelIdForType(Type.DEFAULT)
        }
    }

    override fun createNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannelsForOreoOrLater()
        }
    }

    /**
     * Creating a channel that already exists does not add a second one, so calling this repeatedly
     * is expected.
     */
    private fun createChannelsForOreoOrLater() {
        createChannelWithVibration()
        createChannelWithVibrationOnly()
        createChannelWithoutVibration()
        createChannelWithLowPriority()
    }

    private fun createChannelWithVibration() {
        createChannelWithType(Type.DEFAULT)
    }

    private fun createChannelWithoutVibration() {
        createChannelWithType(Type.WITH_AUDIO_ONLY)
    }

    private fun createChannelWithLowPriority() {
        createChannelWithType(Type.WITHOUT_ANYTHING)
    }

    private fun createChannelWithVibrationOnly() {
        createChannelWithType(Type.WITH_VIBRATION_ONLY)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannelWithType(type: Type) {
        val channelId = Type.getChannelIdForType(type)
        // The user-visible channel name is the enum description, and the importance comes from the
        // enum entry.
        val channel = NotificationChannel(channelId, type.description, type.importance)
        channel.description = "Für Benachrichtigungen von Count It"
        channel.enableLights(true)
        // WITH_VIBRATION_ONLY and DEFAULT are the entries that enable vibration.
        channel.enableVibration(type.withVibration)
        // a channel of default importance plays the default sound unless it is cleared
        if (type == Type.WITH_VIBRATION_ONLY) channel.setSound(null, null)
        channel.lightColor = Color.WHITE
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    @TargetApi(Build.VERSION_CODES.N)
    enum class Type(val withVibration: Boolean, val importance: Int, val description: String) {
        DEFAULT(true, NotificationManager.IMPORTANCE_DEFAULT, "Mit Ton und Vibration"),
        WITH_AUDIO_ONLY(false, NotificationManager.IMPORTANCE_DEFAULT, "Mit Ton aber ohne Vibration"),
        WITH_VIBRATION_ONLY(true, NotificationManager.IMPORTANCE_DEFAULT, "Nur Vibration"),
        /**
         * The only entry with low importance; the group summary also uses this channel.
         */
        WITHOUT_ANYTHING(false, NotificationManager.IMPORTANCE_LOW, "Ohne Ton und ohne Vibration");

        companion object {
            fun getChannelIdForType(type: Type): String {
                return "CI_"+type.name
            }
        }
    }

    override fun removeGroupNotificationIfNecessary() {
        // activeNotifications needs API 23, so below M nothing is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nm = ctx
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            logger.log("number of notification: ${nm.activeNotifications?.size}")
            // Acts only when exactly one notification is active, for example after the last
            // individual notification has been dismissed.
            if (nm.activeNotifications == null || nm.activeNotifications.size != 1) {
                return
            }
            logger.log("id of notification: ${nm.activeNotifications?.get(0)?.id} - $ID_SUMMARY_NOTIFICATION")
            // If that single notification has the summary id, cancelAll removes it. cancelAll
            // clears every notification this app has posted.
            nm.activeNotifications
                ?.takeIf { it[0]?.id == ID_SUMMARY_NOTIFICATION }
                ?.let {
                    logger.log("removing all notifications")
                    nm.cancelAll()
                }
        }
    }

    companion object {
        val KEY_GROUP_NAME = "Count It"
        /**
         * The id under which issueGroupNotification posts the summary; the lookups in
         * notificationSummaryIsNecessary and removeGroupNotificationIfNecessary compare against
         * it.
         */
        val ID_SUMMARY_NOTIFICATION = 275628631
    }
}
