/*
 * Binds each AudioRecordingModel in the list it was given to an item_recording row showing the
 * title and a details line. A row is drawn activated when the selection tracker holds its title. A
 * tap on a row opens MusicActivity with the recording's path and name, but only while no selection
 * is active. The tracker and the selection flag are set from outside after construction. The view
 * holder hands the tracker ItemDetails keyed by title, which is how touches on rows become
 * selection keys.
 */
package com.lansalix.toeflrecorderandtimer

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView

import com.lansalix.toeflrecorderandtimer.model.AudioRecordingModel

/**
 * Shows the list it is given, the same instance the activity refreshes; a tap opens the recording
 * in the player unless a selection is active.
 */
class RecordingsListAdapter(
    private val context: Context,
    private val recordings: ArrayList<AudioRecordingModel>
) : RecyclerView.Adapter<RecordingsListAdapter.MyViewHolder>() {

    /**
     * Stays null until setTracker is called; until then every row binds as not activated.
     */
    private var tracker: SelectionTracker<String>? = null
    /**
     * The caller keeps this in step with the selection; the flag is read at tap time, not at bind
     * time.
     */
    private var selectionActivated = false

    fun getRecordings(): ArrayList<AudioRecordingModel> = recordings

    fun setTracker(tracker: SelectionTracker<String>?) {
        this.tracker = tracker
    }

    fun setSelectionActivated(selectionActivated: Boolean) {
        this.selectionActivated = selectionActivated
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recording, parent, false))

    override fun getItemCount() = recordings.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val recording = recordings[position]
        holder.title.text = recording.title
        // Joins the two fields with three spaces; for a 65-second recording the shown text begins
        // with 1:05.
        holder.details.text = "${recording.recordingTime}   ${recording.data}"
        // Set on every bind, to false as well as true, because a recycled row keeps the last state
        // it was given; a null tracker compares unequal to true and so counts as not selected.
        holder.itemView.isActivated = tracker?.isSelected(recording.title) == true
        // The listener is replaced on each bind, so it always captures the recording now shown in
        // this row.
        holder.itemView.setOnClickListener {
            if (!selectionActivated)
                context.startActivity(Intent(context, MusicActivity::class.java)
                    .putExtra("filepath", recording.path)
                    .putExtra("filename", recording.title))
        }
    }

    /**
     * Inner so that the item details can index the adapter's list.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_recording_title)
        val details: TextView = view.findViewById(R.id.tv_recording_details)

        /**
         * A new object on each read, and the position is read when the tracker asks, so it follows
         * the row after it moves.
         */
        val itemDetails: ItemDetailsLookup.ItemDetails<String>
            get() = object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition() = bindingAdapterPosition
                // The key is the title, so two recordings with the same title would share one
                // selection state.
                override fun getSelectionKey() = recordings[bindingAdapterPosition].title
            }
    }
}
