// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves:
// only the members this app calls, written from its callers.
package androidx.recyclerview.selection

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/** The selected keys, in the order they were selected. */
class Selection<K> internal constructor() : Iterable<K> {
    internal val keys = LinkedHashSet<K>()
    fun size() = keys.size
    override fun iterator() = keys.iterator()
}

abstract class ItemKeyProvider<K>(val scope: Int) {
    abstract fun getKey(position: Int): K?
    /** -1 when the key is not in the adapter. */
    abstract fun getPosition(key: K): Int

    companion object {
        const val SCOPE_MAPPED = 0
        const val SCOPE_CACHED = 1
    }
}

abstract class ItemDetailsLookup<K> {
    /** Null when the event lands on no item. */
    abstract fun getItemDetails(e: MotionEvent): ItemDetails<K>?

    abstract class ItemDetails<K> {
        abstract fun getPosition(): Int
        abstract fun getSelectionKey(): K?
    }
}

/** How a selection would be saved; this app never saves one. */
class StorageStrategy<K> private constructor() {
    companion object {
        fun createStringStorage() = StorageStrategy<String>()
    }
}

object SelectionPredicates {
    fun <K> createSelectAnything() = object : SelectionTracker.SelectionPredicate<K>() {
        override fun canSetStateForKey(key: K, nextState: Boolean) = true
    }
}

/**
 * Selects on the RecyclerView it is built for: a long-press selects the row's key, a tap toggles
 * a row while anything is selected. Each change rebinds the row and tells the observers.
 */
class SelectionTracker<K> private constructor(
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val detailsLookup: ItemDetailsLookup<K>,
    private val predicate: SelectionPredicate<K>
) {
    val selection = Selection<K>()
    private val observers = mutableListOf<SelectionObserver<K>>()

    init {
        val gestures = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                detailsLookup.getItemDetails(e)?.getSelectionKey()?.let { select(it) }
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (selection.size() == 0) return false
                val key = detailsLookup.getItemDetails(e)?.getSelectionKey() ?: return false
                if (isSelected(key)) deselect(key) else select(key)
                return true
            }
        })
        // A tap consumed here reaches the row as a cancel, so it opens nothing.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = gestures.onTouchEvent(e)
        })
    }

    fun addObserver(observer: SelectionObserver<K>) {
        observers.add(observer)
    }

    fun isSelected(key: K?) = key in selection.keys

    fun select(key: K): Boolean {
        if (!predicate.canSetStateForKey(key, true) || !selection.keys.add(key)) return false
        changed(listOf(key))
        return true
    }

    fun deselect(key: K): Boolean {
        if (!predicate.canSetStateForKey(key, false) || !selection.keys.remove(key)) return false
        changed(listOf(key))
        return true
    }

    fun clearSelection(): Boolean {
        if (selection.size() == 0) return false
        val cleared = selection.keys.toList()
        selection.keys.clear()
        changed(cleared)
        return true
    }

    private fun changed(keys: List<K>) {
        keys.map(keyProvider::getPosition).filter { it >= 0 }
            .forEach { recyclerView.adapter?.notifyItemChanged(it) }
        observers.forEach { it.onSelectionChanged() }
    }

    abstract class SelectionObserver<K> {
        open fun onSelectionChanged() {}
    }

    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
    }

    class Builder<K>(
        selectionId: String,
        private val recyclerView: RecyclerView,
        private val keyProvider: ItemKeyProvider<K>,
        private val detailsLookup: ItemDetailsLookup<K>,
        storage: StorageStrategy<K>
    ) {
        /**
         * selectionId and storage are ignored here, while the library's Builder rejects a blank
         * selectionId.
         */
        private var predicate: SelectionPredicate<K> = SelectionPredicates.createSelectAnything()

        fun withSelectionPredicate(predicate: SelectionPredicate<K>) = apply { this.predicate = predicate }

        fun build() = SelectionTracker(recyclerView, keyProvider, detailsLookup, predicate)
    }
}
