/*
 * Maps a list index to its item, then to that item's content type through the given function.
 */
package com.solvitix.radiolyrics.ui

class RecordingsScreenItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
