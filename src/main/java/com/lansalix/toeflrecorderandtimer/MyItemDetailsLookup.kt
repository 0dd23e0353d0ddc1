/*
 * Maps a touch point to the item details of the row under it, for recyclerview-selection. Returns
 * null when no row is under the touch, and expects every view holder to be a MyViewHolder.
 */
package com.lansalix.toeflrecorderandtimer

import android.view.MotionEvent

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class MyItemDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
    override fun getItemDetails(event: MotionEvent): ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(event.x, event.y)
        if (view != null) {
            return (recyclerView.getChildViewHolder(view) as RecordingsListAdapter.MyViewHolder).itemDetails
        }
        return null
    }

}
