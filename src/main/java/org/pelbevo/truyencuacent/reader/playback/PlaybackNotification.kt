/*
 * Builds the media-style notification for background reading. createChannel registers the
 * low-importance channel that build's notifications are posted into, so it has to run first on
 * Android 8 and later. build turns a PlaybackSnapshot's status into one toggle button (pause,
 * retry or resume) plus a stop button. Each button is a broadcast PendingIntent that
 * PlaybackActionReceiver turns into a service command, and tapping the body opens MainActivity.
 */
package org.pelbevo.truyencuacent.reader.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import org.pelbevo.truyencuacent.reader.MainActivity
import org.pelbevo.truyencuacent.reader.R

class PlaybackNotification(private val context: Context) {
    /**
     * Creating a channel with an id that already exists does not add a second one, so repeated
     * calls are harmless; low importance keeps it silent.
     */
    fun createChannel() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Đọc truyện",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Điều khiển đọc truyện nền"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    fun build(snapshot: PlaybackSnapshot, token: MediaSession.Token): Notification {
        // Only PLAYING makes the notification ongoing, so it can be swiped away when paused or
        // failed; setShowActionsInCompactView(0, 1) keeps both buttons in the collapsed view.
        val playing = snapshot.status == PlaybackStatus.PLAYING
        val retrying = snapshot.status == PlaybackStatus.AUTO_NEXT_ERROR ||
            snapshot.status == PlaybackStatus.ERROR
        // Both error statuses send RETRY, and only the label tells them apart: AUTO_NEXT_ERROR
        // says try the next chapter, ERROR says try again. Any other non-playing status falls back
        // to RESUME.
        val toggleAction = when {
            playing -> PlaybackActions.PAUSE
            retrying -> PlaybackActions.RETRY
            else -> PlaybackActions.RESUME
        }
        // Only playing shows the pause icon; retry and resume both reuse the play icon.
        val toggleIcon = if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val toggleLabel = when {
            playing -> "Tạm dừng"
            snapshot.status == PlaybackStatus.AUTO_NEXT_ERROR -> "Thử chương sau"
            snapshot.status == PlaybackStatus.ERROR -> "Thử lại"
            else -> "Đọc tiếp"
        }
        // With no request yet, the title and text fall back to fixed placeholder strings.
        val request = snapshot.request
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF9C3324.toInt())
            .setContentTitle(request?.title ?: "Truyện Của Mai")
            .setContentText(request?.storyTitle ?: "Đang chuẩn bị giọng đọc")
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .addAction(
                Notification.Action.Builder(
                    toggleIcon,
                    toggleLabel,
                    actionIntent(toggleAction, 1)
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Dừng",
                    actionIntent(PlaybackActions.STOP, 2)
                ).build()
            )
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(token)
                    .setShowActionsInCompactView(0, 1)
            )
            .build()
    }

    /**
     * Request codes 1 and 2 keep the toggle and stop PendingIntents apart, and FLAG_IMMUTABLE
     * prevents the sender side from filling in the intent.
     */
    private fun actionIntent(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, PlaybackActionReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    companion object {
        const val CHANNEL_ID = "reader_playback"
        /**
         * A single fixed id, so a notify call that reuses it updates the one notification instead
         * of adding another.
         */
        const val NOTIFICATION_ID = 4101
    }
}
