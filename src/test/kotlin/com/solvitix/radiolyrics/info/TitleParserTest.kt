/*
 * Table of TitleParser.parse cases: which separators split the artist from the title, which side
 * holds the artist, and when no split happens.
 */
package com.solvitix.radiolyrics.info

import org.junit.Assert.assertEquals
import org.junit.Test

class TitleParserTest {
    private fun check(raw: String, artist: String?, title: String) = assertEquals(ParsedTitle(raw, artist, title), TitleParser.parse(raw))

    @Test fun splits() {
        check("Polaris - 北極星", "Polaris", "北極星")
        // Outer spaces are trimmed and only the first spaced dash splits, so " - Live" stays in
        // the title.
        check(" A  –  B - Live ", "A", "B - Live")
        check("A — B", "A", "B")
        check("月の小径 / 星野トリオ", "星野トリオ", "月の小径")
        check("潮風／森健太 & ナイトオウルズ", "森健太 & ナイトオウルズ", "潮風")
        // A slash without spaces is not a separator, so AC/DC stays whole.
        check("AC/DC - Back / Black", "AC/DC", "Back / Black")
        // An unspaced hyphen does not split the text, and the double space collapses to one.
        check("Hip-Hop  Mix", null, "Hip-Hop Mix")
        check("/ Title", null, "/ Title")
        check("ステーションジングル", null, "ステーションジングル")
    }
}
