/*
 * Checks a JSON chapter payload and turns it into a PlaybackRequest. Every failure, whether bad
 * JSON, a missing key or a failed require with its Vietnamese message, ends up in a failed Result
 * instead of being thrown. Checks run top to bottom, so the first rule that breaks is the one
 * reported.
 */
package org.pelbevo.truyencuacent.reader.playback

import org.json.JSONObject

object PlaybackPayloadParser {
    /**
     * Size limits bound memory: the raw string is measured before parsing, and the paragraph count
     * is checked before the loop.
     */
    const val MAX_PAYLOAD_CHARS = 2_000_000
    const val MAX_PARAGRAPHS = 5_000
    const val MAX_PARAGRAPH_CHARS = 20_000

    fun parse(json: String): Result<PlaybackRequest> = runCatching {
        require(json.length <= MAX_PAYLOAD_CHARS) { "Nội dung chương quá lớn" }
        val obj = JSONObject(json)
        val version = obj.getInt("version")
        require(version == 1) { "Phiên bản giao thức không được hỗ trợ" }

        val storyId = obj.getString("storyId").trim()
        require(storyId.isNotEmpty()) { "Story ID không hợp lệ" }
        val chapterIdx = obj.getInt("chapterIdx")
        require(chapterIdx > 0) { "Chỉ số chương không hợp lệ" }
        val title = obj.getString("title").trim()
        val storyTitle = obj.getString("storyTitle").trim()
        require(title.isNotEmpty()) { "Tiêu đề chương không hợp lệ" }
        require(storyTitle.isNotEmpty()) { "Tên truyện không hợp lệ" }

        val rawParagraphs = obj.getJSONArray("paragraphs")
        require(rawParagraphs.length() <= MAX_PARAGRAPHS) { "Chương có quá nhiều đoạn" }
        val paragraphs = mutableListOf<String>()
        for (i in 0 until rawParagraphs.length()) {
            val text = rawParagraphs.getString(i).trim()
            require(text.length <= MAX_PARAGRAPH_CHARS) { "Đoạn văn quá dài" }
            // Paragraphs are trimmed and blank ones dropped, so ["a", " ", "b"] becomes ["a","b"],
            // and startParagraph indexes this filtered list.
            if (text.isNotEmpty()) paragraphs.add(text)
        }
        require(paragraphs.isNotEmpty()) { "Chương không có nội dung" }

        // rate is required and must lie in 0.5 to 2.0 inclusive; NaN and infinities fail isFinite.
        val rate = obj.getDouble("rate").toFloat()
        require(rate.isFinite() && rate in 0.5f..2.0f) { "Tốc độ đọc không hợp lệ" }

        // An absent or null pitch defaults to 1.0, but a value outside the range still fails.
        val pitch = if (obj.has("pitch") && !obj.isNull("pitch")) {
            obj.getDouble("pitch").toFloat()
        } else {
            1.0f
        }
        require(pitch.isFinite() && pitch in 0.5f..2.0f) { "Tông giọng không hợp lệ" }

        // A missing startParagraph means 0; with 3 kept paragraphs, 3 fails because the valid
        // indices are 0..2.
        val startParagraph = obj.optInt("startParagraph", 0)
        require(startParagraph in paragraphs.indices) { "Đoạn bắt đầu không hợp lệ" }

        // isNull is also true for an absent key, so a missing nextChapterIdx reads as null instead
        // of throwing.
        val nextChapter = if (obj.isNull("nextChapterIdx")) null else obj.getInt("nextChapterIdx")
        require(nextChapter == null || nextChapter > 0) { "Chương kế tiếp không hợp lệ" }

        PlaybackRequest(
            version = version,
            storyId = storyId,
            chapterIdx = chapterIdx,
            title = title,
            storyTitle = storyTitle,
            paragraphs = paragraphs,
            voiceName = obj.optionalString("voiceName"),
            rate = rate,
            startParagraph = startParagraph,
            autoNext = obj.optBoolean("autoNext", false),
            nextChapterIdx = nextChapter,
            pitch = pitch
        )
    }

    /**
     * Absent, null or blank-after-trim values all become null.
     */
    private fun JSONObject.optionalString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return getString(key).trim().takeIf(String::isNotEmpty)
    }
}
