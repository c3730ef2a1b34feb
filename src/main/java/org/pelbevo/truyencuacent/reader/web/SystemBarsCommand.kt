package org.pelbevo.truyencuacent.reader.web

/**
 * A parsed system-bar tint: a `#rrggbb`/`#aarrggbb` colour plus whether the
 * status-bar icons should be dark.
 *
 * This type only decodes the message.
 */
data class SystemBarsCommand(val color: Int, val darkIcons: Boolean) {

    companion object {
        private val HEX = Regex("""^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$""")

        /**
         * Parse a hex colour (AARRGGBB when given 8 digits, else RRGGBB with full
         * alpha). Returns null when the value isn't a usable colour.
         */
        fun parse(background: String?, dark: Boolean): SystemBarsCommand? {
            val bg = background?.trim() ?: return null
            if (!HEX.matches(bg)) return null
            val hex = bg.substring(1)
            // Six digits get full alpha, so "#336699" becomes FF336699.
            val full = if (hex.length == 6) "FF$hex" else hex
            // Eight digits can exceed Int range, so they are parsed as Long and only the low 32
            // bits are kept; "#80FF0000" becomes -2130771968.
            return SystemBarsCommand(full.toLong(16).toInt(), dark)
        }
    }
}
