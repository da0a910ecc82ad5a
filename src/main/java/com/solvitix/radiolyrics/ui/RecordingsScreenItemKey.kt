/*
 * Maps a list index to its item, then applies the key function to that item.
 */
package com.solvitix.radiolyrics.ui

class RecordingsScreenItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
