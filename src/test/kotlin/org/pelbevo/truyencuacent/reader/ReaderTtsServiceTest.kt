package org.pelbevo.truyencuacent.reader

import android.app.Notification
import android.app.NotificationManager
import android.media.session.MediaSession
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.webkit.WebView
import java.net.URL
import java.net.URLStreamHandler
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.truyencuacent.reader.playback.PlaybackActionReceiver
import org.pelbevo.truyencuacent.reader.playback.PlaybackNotification
import org.pelbevo.truyencuacent.reader.playback.ReaderTtsService
import org.pelbevo.truyencuacent.reader.security.TrustedOrigin
import org.pelbevo.truyencuacent.reader.stubs.ChapterApiStub
import org.pelbevo.truyencuacent.reader.web.ReaderJavascriptBridge
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 5, 7-9, 11 and 12: the page plays through the bridge, the service reads, the notification acts. */
@RunWith(RobolectricTestRunner::class)
class ReaderTtsServiceTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: ReaderJavascriptBridge
    private var service: ServiceController<ReaderTtsService>? = null
    private var startId = 0

    @Before
    fun openReader() {
        ShadowTextToSpeech.addVoice(Voice("vi-vn-x-gft-local", Locale("vi", "VN"), 400, 200, false, emptySet()))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.reader_webview)
        shadowOf(webView).webViewClient.onPageFinished(webView, TrustedOrigin.BASE_URL)
        bridge = shadowOf(webView).getJavascriptInterface(ReaderJavascriptBridge.NAME) as ReaderJavascriptBridge
    }

    private fun payload(paragraphs: String, extra: String = "") =
        """{"version":1,"storyId":"truyen-mau","chapterIdx":1,"title":"Chương 1","storyTitle":"Truyện mẫu",
           "paragraphs":$paragraphs,"rate":1.1$extra}"""

    /** Hands every intent started by the bridge or the receiver to the service, as Android would; the looper idles. */
    private fun deliver(): ReaderTtsService {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: return service!!.get()
            service = service?.withIntent(intent)
                ?: Robolectric.buildService(ReaderTtsService::class.java, intent).create()
            service!!.startCommand(0, ++startId)
        }
    }

    /** Initialises the service's engine; its first [failures] chunks fail and only [finished] chunks end. */
    private fun engine(failures: Int = 0, finished: Int = Int.MAX_VALUE): ShadowTextToSpeech {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val service = shadowOf(tts).utteranceProgressListener
        var failing = failures
        var ending = finished
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = service.onStart(utteranceId)
            override fun onDone(utteranceId: String) = when {
                failing-- > 0 -> service.onError(utteranceId)
                ending-- > 0 -> service.onDone(utteranceId)
                else -> Unit
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = service.onError(utteranceId)
        })
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun notification(): Notification? =
        shadowOf(activity.getSystemService(NotificationManager::class.java))
            .getNotification(PlaybackNotification.NOTIFICATION_ID)

    /** Taps the notification's button with [label]. */
    private fun tap(label: String) {
        val action = notification()!!.actions.first { it.title == label }
        PlaybackActionReceiver().onReceive(activity, shadowOf(action.actionIntent).savedIntent)
        deliver()
    }

    private fun status() = Regex("\"status\":\"(\\w+)\"").find(bridge.getState())!!.groupValues[1]

    private fun wakeLockHeld() = ShadowPowerManager.getLatestWakeLock().isHeld

    @Test
    fun readsAChapterChunkByChunkInTheForeground() {
        val long = "Mai bước đi trên con đường dài. ".repeat(20).trim()
        bridge.play(payload("[\"Mở đầu.\", \"$long\"]"))
        assertEquals(PlaybackNotification.NOTIFICATION_ID, shadowOf(deliver()).lastForegroundNotificationId)
        val shown = notification()!!
        assertEquals("Chương 1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java))

        val tts = engine()
        assertEquals("vi-vn-x-gft-local", tts.currentVoice.name)
        assertEquals("Mở đầu.", tts.lastSpokenText)
        assertTrue(wakeLockHeld())
        idle()
        assertEquals(3, tts.spokenTextList.size)
        assertEquals("Mở đầu.$long", tts.spokenTextList.joinToString(""))
        assertEquals("completed", status())
        assertFalse(wakeLockHeld())
    }

    @Test
    fun everyChangeReachesTheOpenPage() {
        bridge.play(payload("[\"Một.\"]"))
        deliver()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith(
            "window.dispatchEvent(new CustomEvent('truyen-android-tts-state',{detail:{\"version\":1,\"status\":\"playing\","))
    }

    @Test
    fun pausesResumesAndStopsFromThePageAndTheNotification() {
        bridge.play(payload("[\"Một.\", \"Hai.\"]"))
        deliver()
        val tts = engine(finished = 0)
        tap("Tạm dừng")
        assertEquals("paused", status())
        assertTrue(tts.isStopped)
        assertFalse(wakeLockHeld())
        bridge.resume()
        deliver()
        assertEquals(listOf("Một.", "Một."), tts.spokenTextList)
        bridge.pause()
        deliver()
        tap("Đọc tiếp")
        assertEquals("playing", status())
        assertEquals(3, tts.spokenTextList.size)

        bridge.stop()
        assertTrue(shadowOf(deliver()).isStoppedBySelf)
        assertNull(notification())
        assertEquals("stopped", status())

        bridge.play(payload("[\"Một.\"]"))
        deliver()
        tap("Dừng")
        assertNull(notification())
        assertEquals("stopped", status())
    }

    @Test
    fun twoErrorsOnAChunkEndInErrorAndRetrySpeaksItAgain() {
        bridge.play(payload("[\"Một.\", \"Hai.\"]"))
        deliver()
        val tts = engine(failures = 2)
        idle()
        assertEquals(listOf("Một.", "Một."), tts.spokenTextList)
        assertEquals("error", status())
        assertTrue(bridge.getState().contains("Không đọc được đoạn văn này"))

        tap("Thử lại")
        idle()
        assertEquals(listOf("Một.", "Một.", "Một.", "Hai."), tts.spokenTextList)
        assertEquals("completed", status())
    }

    @Test
    fun aNewServiceContinuesFromTheSavedChunk() {
        val long = "Mai bước đi trên con đường dài. ".repeat(20).trim()
        bridge.play(payload("[\"Mở đầu.\", \"$long\"]", ",\"startParagraph\":1"))
        deliver()
        val first = engine(finished = 1)
        idle()
        bridge.pause()
        deliver()
        service!!.destroy()
        service = null

        bridge.resume()
        deliver()
        val second = engine()
        assertEquals(listOf(first.spokenTextList[1]), second.spokenTextList)
        assertEquals("playing", status())
    }

    @Test
    fun aCompletedChapterGoesOnToTheNextFromTheSite() {
        stub.requests.clear()
        bridge.play(payload("[\"Một.\"]", ",\"autoNext\":true,\"nextChapterIdx\":2"))
        deliver()
        val tts = engine()
        idleUntil { status() == "auto_next_error" }
        assertEquals(listOf("Một.", "Sáng hôm sau, Mai dậy sớm.", "Cô lại lên đường."), tts.spokenTextList)
        assertEquals("Chương 2: Trời sáng", notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        tap("Thử chương sau")
        idleUntil { stub.requests.size == 3 }
        idle()
        val chapters = "/api/library/chapter/truyen-mau/"
        assertEquals(listOf("${chapters}2", "${chapters}3", "${chapters}3"), stub.requests)
        assertEquals("auto_next_error", status())
    }

    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    companion object {
        /** The reader site's host is routed to the chapter API stub on this machine, once per JVM. */
        val stub by lazy {
            ChapterApiStub().also { stub ->
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL) =
                            URL("http", "127.0.0.1", stub.port, u.file).openConnection()
                    }
                }
            }
        }
    }
}
