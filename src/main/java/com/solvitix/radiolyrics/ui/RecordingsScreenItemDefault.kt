/*
 * A single shared callback that ignores its argument and always returns null.
 */
package com.solvitix.radiolyrics.ui

object RecordingsScreenItemDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
