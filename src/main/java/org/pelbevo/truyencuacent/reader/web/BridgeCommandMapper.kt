package org.pelbevo.truyencuacent.reader.web

import org.pelbevo.truyencuacent.reader.playback.PlaybackPayloadParser

/** Chuyển lời gọi JavaScript thành lệnh có kiểu, không gọi trực tiếp service từ WebView. */
object BridgeCommandMapper {
    fun play(json: String): BridgeCommand = PlaybackPayloadParser.parse(json).fold(
        onSuccess = { BridgeCommand.Play(it) },
        onFailure = { BridgeCommand.Error(it.message ?: "Lệnh phát không hợp lệ") },
    )

    fun pause(): BridgeCommand = BridgeCommand.Pause
    fun resume(): BridgeCommand = BridgeCommand.Resume
    fun stop(): BridgeCommand = BridgeCommand.Stop
}
