package org.pelbevo.truyencuacent.reader.web

import org.pelbevo.truyencuacent.reader.playback.PlaybackRequest

/** Lệnh bridge đã qua kiểm tra trước khi gửi xuống lớp phát Android. */
sealed interface BridgeCommand {
    data class Play(val request: PlaybackRequest) : BridgeCommand
    data object Pause : BridgeCommand
    data object Resume : BridgeCommand
    data object Stop : BridgeCommand
    /**
     * Error is sent back to the page as an event and never reaches the service.
     */
    data class Error(val message: String) : BridgeCommand
}
