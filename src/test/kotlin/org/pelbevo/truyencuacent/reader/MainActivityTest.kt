package org.pelbevo.truyencuacent.reader

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.view.WindowInsetsController
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.truyencuacent.reader.playback.PlaybackPayloadParser
import org.pelbevo.truyencuacent.reader.playback.PlaybackSnapshot
import org.pelbevo.truyencuacent.reader.playback.PlaybackStateStore
import org.pelbevo.truyencuacent.reader.playback.PlaybackStatus
import org.pelbevo.truyencuacent.reader.playback.SharedPreferencesPlaybackStorage
import org.pelbevo.truyencuacent.reader.security.TrustedOrigin
import org.pelbevo.truyencuacent.reader.web.ReaderJavascriptBridge
import org.pelbevo.truyencuacent.reader.web.ReaderWebViewClient
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 1-4, 6 and 10: the reader screen as the launcher opens it, the test playing the page. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var client: WebViewClient
    private lateinit var bridge: ReaderJavascriptBridge

    @Before
    fun openReader() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.reader_webview)
        client = shadowOf(webView).webViewClient
        bridge = shadowOf(webView).getJavascriptInterface(ReaderJavascriptBridge.NAME) as ReaderJavascriptBridge
        client.onPageFinished(webView, TrustedOrigin.BASE_URL)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun reloadIn500ms() = Duration.ofMillis(SystemClock.uptimeMillis() + 500)

    private fun connectionError(): View? = activity.findViewById(R.id.connection_error)

    @Test
    fun opensTheTrustedReaderWithTheBridge() {
        assertEquals(activity.findViewById<View>(R.id.reader_root), webView.parent)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(client is ReaderWebViewClient)
        assertEquals(TrustedOrigin.BASE_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun linksStayInsideGoToTheBrowserOrNowhere() {
        val app = shadowOf(activity)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://reader.example/truyen/1")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://ads.example/frame", mainFrame = false)))
        assertNull(app.nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/a")))
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/a", opened.action to opened.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://reader.example/a")))
        assertNull(app.nextStartedActivity)

        client.onPageStarted(webView, "https://other.example/", null)
        assertFalse(bridge.isAvailable())
        client.onPageFinished(webView, "https://reader.example/truyen/1")
        assertTrue(bridge.isAvailable())
    }

    @Test
    fun failedLoadsAreRetriedTwiceThenTheErrorViewOffersAnotherTry() {
        val page = "https://reader.example/truyen/1"
        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        val looper = shadowOf(Looper.getMainLooper())
        repeat(2) {
            client.onReceivedError(webView, request(page), offline)
            client.onPageFinished(webView, page) // WebView finishes the failed load too
            assertEquals(reloadIn500ms(), looper.nextScheduledTaskTime)
            looper.idleFor(Duration.ofMillis(500))
            assertEquals(page, shadowOf(webView).lastLoadedUrl)
            assertNull(connectionError())
        }
        client.onReceivedError(webView, request(page), offline)
        client.onPageFinished(webView, page)
        assertNotEquals(reloadIn500ms(), looper.nextScheduledTaskTime)
        assertEquals(View.VISIBLE, connectionError()!!.visibility)
        assertFalse(bridge.isAvailable())

        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(View.GONE, connectionError()!!.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageFinished(webView, page)
        assertTrue(bridge.isAvailable())

        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, page))
        assertTrue(cancelled)
        assertEquals(View.VISIBLE, connectionError()!!.visibility)
        assertFalse(bridge.isAvailable())
    }

    @Test
    fun bridgeAnswersQueriesOnlyForTheTrustedPage() {
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ShadowTextToSpeech.addVoice(Voice("vi-vn-language", Locale("vi", "VN"), 400, 200, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sfg-local", Locale.US, 400, 200, false, emptySet()))
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val request = PlaybackPayloadParser.parse(
            """{"version":1,"storyId":"s","chapterIdx":4,"title":"Chương 4","storyTitle":"Truyện",
               "paragraphs":["Một."],"rate":1}""",
        ).getOrThrow()
        val saved = PlaybackSnapshot(PlaybackStatus.PAUSED, request)
        PlaybackStateStore(SharedPreferencesPlaybackStorage(activity)).save(saved)

        assertTrue(bridge.isAvailable())
        assertEquals(
            """[{"name":"vi-vn-language","locale":"vi-VN","networkRequired":false}]""",
            bridge.getVoices(),
        )
        assertEquals(PlaybackStateStore.publicJson(saved), bridge.getState())

        client.onPageStarted(webView, "https://other.example/", null)
        assertFalse(bridge.isAvailable())
        assertEquals("[]", bridge.getVoices())
        assertEquals(PlaybackStateStore.publicJson(PlaybackSnapshot()), bridge.getState())
    }

    @Test
    fun badPayloadSendsTheErrorEventAndStartsNothing() {
        bridge.play(
            """{"version":1,"storyId":"s","chapterIdx":1,"title":"C","storyTitle":"T",
               "paragraphs":[],"rate":3}""",
        )
        idle()
        assertEquals(
            "window.dispatchEvent(new CustomEvent('truyen-android-tts-error',{detail:\"Chương không có nội dung\"}));",
            shadowOf(webView).lastEvaluatedJavascript,
        )
        assertNull(shadowOf(activity).nextStartedService)
    }

    @Test
    fun systemBarsTakeTheColourAndIconShade() {
        bridge.setSystemBars("#336699", true)
        idle()
        assertEquals(0xFF336699.toInt(), activity.window.statusBarColor)
        assertEquals(0xFF336699.toInt(), activity.window.navigationBarColor)
        val appearance = activity.window.insetsController!!.systemBarsAppearance
        assertEquals(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            appearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        )
        bridge.setSystemBars("#80000000", false)
        bridge.setSystemBars("xanh", true)
        idle()
        assertEquals(0x80000000.toInt(), activity.window.statusBarColor)
        assertEquals(0, activity.window.insetsController!!.systemBarsAppearance and
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }
}
