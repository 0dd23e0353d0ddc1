/*
 * Uses recording titles as selection keys. getPosition searches the adapter's list in order and
 * returns the index of the first matching title, or -1 when no title matches.
 */
package com.lansalix.toeflrecorderandtimer

import androidx.recyclerview.selection.ItemKeyProvider

class MyItemKeyProvider(private val adapter: RecordingsListAdapter) :
    ItemKeyProvider<String>(ItemKeyProvider.SCOPE_CACHED) {
    override fun getKey(position: Int): String {
        return adapter.getRecordings()[position].title
    }

    override fun getPosition(key: String): Int {
        adapter.getRecordings().forEachIndexed { i, recording ->
            if (recording.title.equals(key))
                return i
        }
        return -1
    }
}
