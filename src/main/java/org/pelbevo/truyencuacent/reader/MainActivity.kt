package org.pelbevo.truyencuacent.reader

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.webkit.WebView
import org.pelbevo.truyencuacent.reader.playback.PlaybackActions
import org.pelbevo.truyencuacent.reader.playback.PlaybackStateStore
import org.pelbevo.truyencuacent.reader.playback.PlaybackVoiceCatalog
import org.pelbevo.truyencuacent.reader.playback.SharedPreferencesPlaybackStorage
import org.pelbevo.truyencuacent.reader.security.TrustedOrigin
import org.pelbevo.truyencuacent.reader.web.ReaderJavascriptBridge
import org.pelbevo.truyencuacent.reader.web.ReaderWebViewClient
import org.pelbevo.truyencuacent.reader.web.SystemBarsCommand

/** Màn hình đọc: WebView của trang tin cậy, cầu JavaScript và lớp báo lỗi kết nối. */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private var connectionError: View? = null
    private var voiceEngine: TextToSpeech? = null

    /** Read by the bridge on a WebView background thread, so it is volatile. */
    @Volatile
    private var trustedPage = false

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val json = intent.getStringExtra(PlaybackActions.EXTRA_STATE_JSON) ?: return
            if (trustedPage) {
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('" +
                        "truyen-android-tts-state',{detail:$json}));",
                    null,
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.reader_webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = ReaderWebViewClient(
            onTrustChanged = { trustedPage = it },
            onPageReady = ::hideConnectionError,
            onMainFrameError = ::showConnectionError,
        )
        val store = PlaybackStateStore(SharedPreferencesPlaybackStorage(this))
        webView.addJavascriptInterface(
            ReaderJavascriptBridge(
                context = this,
                webView = webView,
                isTrustedPage = { trustedPage },
                voicesProvider = PlaybackVoiceCatalog::json,
                stateProvider = { PlaybackStateStore.publicJson(store.load()) },
                onSystemBars = ::applySystemBars,
            ),
            ReaderJavascriptBridge.NAME,
        )
        // The page may ask for voices before anything plays, so this engine only fills the catalog.
        voiceEngine = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) voiceEngine?.let(PlaybackVoiceCatalog::update)
        }
        registerReceiver(
            stateReceiver,
            IntentFilter(PlaybackActions.STATE_CHANGED),
            Context.RECEIVER_NOT_EXPORTED,
        )
        webView.loadUrl(TrustedOrigin.BASE_URL)
    }

    override fun onDestroy() {
        unregisterReceiver(stateReceiver)
        voiceEngine?.shutdown()
        super.onDestroy()
    }

    private fun showConnectionError() {
        val view = connectionError ?: layoutInflater.inflate(
            R.layout.view_connection_error,
            findViewById<ViewGroup>(R.id.reader_root),
        ).findViewById<View>(R.id.connection_error).also { inflated ->
            inflated.findViewById<View>(R.id.retry_button).setOnClickListener {
                hideConnectionError()
                webView.reload()
            }
            connectionError = inflated
        }
        view.visibility = View.VISIBLE
    }

    private fun hideConnectionError() {
        connectionError?.visibility = View.GONE
    }

    private fun applySystemBars(command: SystemBarsCommand) {
        window.statusBarColor = command.color
        window.navigationBarColor = command.color
        // Light bar appearance means dark icons.
        val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        window.insetsController?.setSystemBarsAppearance(
            if (command.darkIcons) lightBars else 0,
            lightBars,
        )
    }
}
