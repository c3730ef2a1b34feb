package org.pelbevo.truyencuacent.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.pelbevo.truyencuacent.reader.playback.PlaybackPayloadParser
import org.pelbevo.truyencuacent.reader.playback.PlaybackSnapshot
import org.pelbevo.truyencuacent.reader.playback.PlaybackStateMachine
import org.pelbevo.truyencuacent.reader.playback.PlaybackStateStorage
import org.pelbevo.truyencuacent.reader.playback.PlaybackStateStore
import org.pelbevo.truyencuacent.reader.playback.PlaybackStatus
import org.pelbevo.truyencuacent.reader.playback.TextChunker
import org.pelbevo.truyencuacent.reader.security.TrustedOrigin
import org.pelbevo.truyencuacent.reader.web.MainFrameRetryPolicy
import org.pelbevo.truyencuacent.reader.web.SystemBarsCommand

/** The rules that the jobs rest on, one test a part. */
class ReaderRulesTest {
    private fun payload(vararg changes: Pair<String, String>): String {
        val fields = linkedMapOf(
            "version" to "1", "storyId" to "\" truyen-mau \"", "chapterIdx" to "1",
            "title" to "\"Chương 1\"", "storyTitle" to "\"Truyện mẫu\"",
            "paragraphs" to "[\"Một.\", \"  \", \"Hai.\"]", "rate" to "1.2", "startParagraph" to "1",
            "autoNext" to "true", "nextChapterIdx" to "2",
        )
        fields.putAll(changes)
        return fields.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }
    }

    private fun failure(vararg changes: Pair<String, String>) =
        PlaybackPayloadParser.parse(payload(*changes)).exceptionOrNull()?.message

    @Test
    fun payloadParserKeepsValidFieldsDropsBlankParagraphsAndNamesTheBadField() {
        val request = PlaybackPayloadParser.parse(payload()).getOrThrow()
        assertEquals("truyen-mau", request.storyId)
        assertEquals(listOf("Một.", "Hai."), request.paragraphs)
        assertEquals(1, request.startParagraph)
        assertEquals(1.0f, request.pitch)
        assertEquals(2, request.nextChapterIdx)
        assertNull(PlaybackPayloadParser.parse(payload("nextChapterIdx" to "null")).getOrThrow().nextChapterIdx)

        assertEquals("Phiên bản giao thức không được hỗ trợ", failure("version" to "2"))
        assertEquals("Story ID không hợp lệ", failure("storyId" to "\" \""))
        assertEquals("Chỉ số chương không hợp lệ", failure("chapterIdx" to "0"))
        assertEquals("Chương không có nội dung", failure("paragraphs" to "[\" \"]"))
        assertEquals("Tốc độ đọc không hợp lệ", failure("rate" to "3"))
        assertEquals("Tông giọng không hợp lệ", failure("pitch" to "0.1"))
        assertEquals("Đoạn bắt đầu không hợp lệ", failure("startParagraph" to "2"))
        assertEquals("Chương kế tiếp không hợp lệ", failure("nextChapterIdx" to "0"))
        assertTrue(PlaybackPayloadParser.parse("{not json").isFailure)
    }

    @Test
    fun stateMachineMovesThroughChunksParagraphsPauseErrorsAndStop() {
        val request = PlaybackPayloadParser.parse(payload("startParagraph" to "0", "paragraphs" to "[\"Ab. Cd.\", \"Ef.\"]"))
            .getOrThrow()
        val machine = PlaybackStateMachine(4)
        machine.start(request)
        val spoken = mutableListOf<String>()
        while (machine.snapshot.status == PlaybackStatus.PLAYING) {
            spoken += machine.currentChunk()!!
            machine.chunkDone()
        }
        assertEquals(listOf("Ab. ", "Cd.", "Ef."), spoken)
        assertEquals(PlaybackStatus.COMPLETED, machine.snapshot.status)

        machine.start(request, startChunk = 1)
        assertEquals(PlaybackStatus.PAUSED, machine.pause().status)
        assertEquals(PlaybackStatus.PAUSED, machine.chunkDone().status)
        assertEquals(PlaybackStatus.PLAYING, machine.resume().status)
        assertEquals(PlaybackStatus.PLAYING, machine.fail("lỗi").status)
        val failed = machine.fail("lỗi")
        assertEquals(PlaybackStatus.ERROR to "lỗi", failed.status to failed.error)
        val retried = machine.retryAfterError()
        assertEquals(PlaybackStatus.PLAYING, retried.status)
        assertEquals("Cd.", machine.currentChunk())
        assertEquals(PlaybackStatus.AUTO_NEXT_ERROR, machine.autoNextError("mạng").status)
        assertEquals(PlaybackStatus.AUTO_NEXT_ERROR, machine.retryAfterError().status)
        assertEquals(PlaybackSnapshot(), machine.stop())
        assertNull(machine.currentChunk())
    }

    @Test
    fun chunkerCutsAfterTheLastSentenceMarkElseAtTheLimit() {
        assertEquals(listOf("Ab. ", "Cd ef"), TextChunker.chunk("Ab. Cd ef", 5))
        assertEquals(listOf("abcd", "efgh", "i"), TextChunker.chunk("abcdefghi", 4))
        assertEquals(listOf("Xin chào!"), TextChunker.chunk("  Xin chào!  ", 20))
        assertTrue(TextChunker.chunk("   ", 5).isEmpty())
    }

    @Test
    fun storeRoundTripsASnapshotAndFallsBackOnABadRecord() {
        var stored: String? = null
        val store = PlaybackStateStore(object : PlaybackStateStorage {
            override fun read() = stored
            override fun write(value: String) { stored = value }
            override fun clear() { stored = null }
        })
        val request = PlaybackPayloadParser.parse(payload()).getOrThrow()
        val snapshot = PlaybackSnapshot(PlaybackStatus.PAUSED, request, paragraphIndex = 1, chunkIndex = 2)
        store.save(snapshot)
        assertEquals(snapshot, store.load())

        stored = stored!!.replace("\"paragraphIndex\":1", "\"paragraphIndex\":9")
        assertEquals(PlaybackSnapshot(), store.load())
        stored = "{"
        assertEquals(PlaybackSnapshot(), store.load())
        store.save(PlaybackSnapshot())
        assertNull(stored)
    }

    @Test
    fun trustedOriginAllowsOnlyTheReaderHostOverHttpsAndBuildsChapterUrls() {
        assertTrue(TrustedOrigin.isAllowed("https://reader.example/truyen/1"))
        assertTrue(TrustedOrigin.isAllowed("HTTPS://READER.EXAMPLE:443"))
        assertFalse(TrustedOrigin.isAllowed("http://reader.example"))
        assertFalse(TrustedOrigin.isAllowed("https://evil.reader.example"))
        assertFalse(TrustedOrigin.isAllowed("https://reader.example:8443"))
        assertFalse(TrustedOrigin.isAllowed("https://me@reader.example"))
        assertFalse(TrustedOrigin.isAllowed("not a url"))
        assertEquals(
            "https://reader.example/api/library/chapter/truy%E1%BB%87n%20m%E1%BA%ABu/3",
            TrustedOrigin.chapterApiUrl("truyện mẫu", 3).toString(),
        )
        assertTrue(runCatching { TrustedOrigin.chapterApiUrl("truyen", 0) }.isFailure)
    }

    @Test
    fun retryPolicyGivesTwoRetriesPerFailingUrlUntilAPageLoads() {
        val policy = MainFrameRetryPolicy(2)
        assertEquals("a", policy.nextRetryUrl("a"))
        assertEquals("a", policy.nextRetryUrl("a"))
        assertNull(policy.nextRetryUrl("a"))
        assertEquals("b", policy.nextRetryUrl("b"))
        policy.onPageReady("b")
        assertEquals("b", policy.nextRetryUrl("b"))
    }

    @Test
    fun barColourParserTakesSixOrEightHexDigitsOnly() {
        assertEquals(SystemBarsCommand(0xFF336699.toInt(), true), SystemBarsCommand.parse(" #336699 ", true))
        assertEquals(-2130771968, SystemBarsCommand.parse("#80FF0000", false)?.color)
        assertNull(SystemBarsCommand.parse("#12345", false))
        assertNull(SystemBarsCommand.parse("blue", false))
        assertNull(SystemBarsCommand.parse(null, false))
    }
}
