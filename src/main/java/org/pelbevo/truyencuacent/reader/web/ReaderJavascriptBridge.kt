/*
 * Gives WebView JavaScript playback control, and every exposed method checks isTrustedPage before
 * it acts. A play payload is parsed, stored in PendingPlaybackRequest, and followed by a service
 * intent. Pause, resume and stop send only an action intent. Error events and system-bar changes
 * are posted to the WebView thread.
 */
package org.pelbevo.truyencuacent.reader.web

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.pelbevo.truyencuacent.reader.playback.PendingPlaybackRequest
import org.pelbevo.truyencuacent.reader.playback.PlaybackActions
import org.json.JSONObject

/** Cầu JavaScript cho trang tin cậy điều khiển phát TTS và đọc trạng thái native. */
class ReaderJavascriptBridge(
    private val context: Context,
    private val webView: WebView,
    private val isTrustedPage: () -> Boolean,
    private val voicesProvider: () -> String,
    private val stateProvider: () -> String,
    private val onSystemBars: (SystemBarsCommand) -> Unit = {},
) {
    @JavascriptInterface
    fun isAvailable(): Boolean = isTrustedPage()

    @JavascriptInterface
    fun getVoices(): String = if (isTrustedPage()) voicesProvider() else "[]"

    @JavascriptInterface
    fun getState(): String = if (isTrustedPage()) stateProvider() else STOPPED_STATE

    @JavascriptInterface
    fun play(payloadJson: String) {
        if (!isTrustedPage()) return
        when (val command = BridgeCommandMapper.play(payloadJson)) {
            is BridgeCommand.Play -> {
                // The parsed request travels through this shared slot, not through the intent. It
                // is stored before the PLAY intent is sent.
                PendingPlaybackRequest.value = command.request
                startService(PlaybackActions.PLAY)
            }
            is BridgeCommand.Error -> dispatchError(command.message)
            else -> Unit
        }
    }

    @JavascriptInterface fun pause() = sendIfTrusted(BridgeCommandMapper.pause())
    @JavascriptInterface fun resume() = sendIfTrusted(BridgeCommandMapper.resume())

    @JavascriptInterface
    fun stop() = sendIfTrusted(BridgeCommandMapper.stop())

    @JavascriptInterface
    fun setSystemBars(background: String, dark: Boolean) {
        if (!isTrustedPage()) return
        val command = SystemBarsCommand.parse(background, dark) ?: return
        // JavascriptInterface methods run on a background thread, so the callback is posted to the
        // WebView's thread.
        webView.post { onSystemBars(command) }
    }

    private fun sendIfTrusted(command: BridgeCommand) {
        if (!isTrustedPage()) return
        val action = when (command) {
            BridgeCommand.Pause -> PlaybackActions.PAUSE
            BridgeCommand.Resume -> PlaybackActions.RESUME
            BridgeCommand.Stop -> PlaybackActions.STOP
            else -> return
        }
        startService(action)
    }

    private fun startService(action: String) {
        val intent = Intent(action).setClassName(
            context.packageName,
            PlaybackActions.SERVICE_CLASS,
        )
        // Play and resume use startForegroundService, which requires the service to call
        // startForeground shortly afterwards. Pause and stop use plain startService.
        if (action == PlaybackActions.PLAY || action == PlaybackActions.RESUME) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun dispatchError(message: String) {
        webView.post {
            // Trust is checked again inside the posted block because the page may have navigated
            // before the block runs.
            if (isTrustedPage()) {
                // quote returns a quoted, escaped string literal, so the message text stays inside
                // the detail value.
                val escaped = JSONObject.quote(message)
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('" +
                        "truyen-android-tts-error',{detail:$escaped}));",
                    null,
                )
            }
        }
    }

    companion object {
        const val NAME = "TruyenAndroid"
        /**
         * This is returned to untrusted callers: a version-1 stopped state with empty ids and
         * chapter 1.
         */
        private const val STOPPED_STATE =
            "{\"version\":1,\"status\":\"stopped\",\"storyId\":\"\"," +
                "\"chapterIdx\":1,\"paragraphIndex\":0,\"title\":\"\"," +
                "\"storyTitle\":\"\",\"error\":null}"
    }
}
