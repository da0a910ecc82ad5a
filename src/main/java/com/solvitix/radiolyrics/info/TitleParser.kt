package com.solvitix.radiolyrics.info

object TitleParser {
    // Dashes we accept as the artist/title separator. Requires surrounding whitespace so we don't
    // split inside hyphenated words ("Hip-Hop") or ranges ("24-7").
    private val DASH = Regex("\\s+[-–—]\\s+")
    // ASCII or full-width slash as a fallback separator, in "Title / Artist" order.
    private val SLASH = Regex("\\s*[/／]\\s*")

    fun parse(raw: String): ParsedTitle {
        // Whitespace runs collapse first, so the fallback title is normalized while raw stays as
        // given.
        val s = raw.trim().replace(Regex("\\s+"), " ")
        // Dash wins over slash. Limit 2 keeps later dashes in the title: "A - B - Live" gives
        // artist "A", title "B - Live".
        DASH.split(s, limit = 2).let {
            if (it.size == 2 && it[0].isNotBlank() && it[1].isNotBlank()) {
                return ParsedTitle(raw, it[0].trim(), it[1].trim())
            }
        }
        SLASH.split(s, limit = 2).let {
            if (it.size == 2 && it[0].isNotBlank() && it[1].isNotBlank()) {
                return ParsedTitle(raw, it[1].trim(), it[0].trim())
            }
        }
        // No confident split — treat the whole string as the title.
        return ParsedTitle(raw, null, s)
    }
}
