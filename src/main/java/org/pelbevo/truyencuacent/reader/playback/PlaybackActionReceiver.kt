/*
 * Forwards the pause, resume, stop and retry broadcasts to ReaderTtsService as an explicit intent
 * that carries the same action. A missing action or any other action is dropped without starting
 * anything.
 */
package org.pelbevo.truyencuacent.reader.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PlaybackActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in setOf(
                PlaybackActions.PAUSE,
                PlaybackActions.RESUME,
                PlaybackActions.STOP,
                PlaybackActions.RETRY
            )
        ) {
            return
        }
        val serviceIntent = Intent(action).apply {
            setClass(context, ReaderTtsService::class.java)
        }
        // Resume and retry use startForegroundService, under which the service is expected to call
        // startForeground promptly; pause and stop use plain startService.
        if (action == PlaybackActions.RESUME || action == PlaybackActions.RETRY) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
