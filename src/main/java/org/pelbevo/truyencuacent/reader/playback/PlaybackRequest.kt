/*
 * Chapter text and voice settings for one playback run, as built by PlaybackPayloadParser; pitch
 * defaults to 1.0.
 */
package org.pelbevo.truyencuacent.reader.playback

data class PlaybackRequest(
    val version: Int,
    val storyId: String,
    val chapterIdx: Int,
    val title: String,
    val storyTitle: String,
    val paragraphs: List<String>,
    val voiceName: String?,
    val rate: Float,
    val startParagraph: Int,
    val autoNext: Boolean,
    val nextChapterIdx: Int?,
    val pitch: Float = 1.0f
)
