/*
 * Lists saved recordings in a RecyclerView and lets the user sort, search, share, rename and
 * delete them. recordingsList is one list shared with the adapter, and refreshAdapter refills it
 * in place. An adapter data observer then swaps between the list and an empty placeholder. A
 * SelectionTracker keyed by each recording's title drives a second toolbar whose actions turn each
 * selected key into a path under the recordings directory in external storage. The top-level
 * sortBy holds the chosen order and is read again on every refresh.
 */
package com.lansalix.toeflrecorderandtimer

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.google.android.material.appbar.MaterialToolbar
import com.lansalix.toeflrecorderandtimer.model.AudioRecordingModel
import java.io.File

/**
 * Declared at file level, so the chosen order outlives the activity for the rest of the process
 * and is passed to getRecordingsList on every refresh.
 */
internal var sortBy = SORT.DATE_DESC

class ListRecordingsActivity : AppCompatActivity(), Toolbar.OnMenuItemClickListener {

    /**
     * Written by the selection observer whenever the selection count equals the adapter's item
     * count. The select-all action reads it to choose between selecting every row and clearing the
     * selection.
     */
    private var allItemsSelected = false
    /**
     * Stays null until onCreate builds it. Its keys are recording titles, which the share, rename
     * and delete actions join onto the recordings directory path.
     */
    var selectionTracker: SelectionTracker<String>? = null
    /**
     * This exact instance is handed to the adapter, so it must be mutated in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private val recordingsList = arrayListOf<AudioRecordingModel>()
    /**
     * Created during field initialisation with the activity as context, so it exists before
     * onCreate registers observers on it and attaches it.
     */
    private var adapter: RecordingsListAdapter = RecordingsListAdapter(this, recordingsList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_recordings)

        setSupportActionBar(findViewById(R.id.recordings_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.recordings)

        findViewById<MaterialToolbar>(R.id.selection_toolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        // The selection menu is inflated once here, so the items looked up from it further down
        // stay valid for the activity's lifetime.
        findViewById<MaterialToolbar>(R.id.selection_toolbar).inflateMenu(R.menu.selection_menu)

        val linearLayoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.rv_list_recordings).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rv_list_recordings).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rv_list_recordings).addItemDecoration(DividerItemDecoration(this, LinearLayout.VERTICAL))
        // The observer's init check finds no adapter on the RecyclerView yet and does nothing. The
        // first real empty check comes from onChanged, when refreshAdapter notifies a couple of
        // steps later.
        val emptyRecordingsAdapterDataObserver = RecordingsListAdapterDataObserver(findViewById(R.id.rv_list_recordings), findViewById(R.id.rv_empty))
        adapter.registerAdapterDataObserver(emptyRecordingsAdapterDataObserver)
        findViewById<RecyclerView>(R.id.rv_list_recordings).adapter = adapter
        // Fills the list before the tracker exists. notifyDataSetChanged reaches the observer
        // registered above and sets the empty view's visibility.
        refreshAdapter()

        // The tracker needs the key provider built on the adapter, and createSelectAnything puts
        // no limit on how many rows can be selected.
        selectionTracker = SelectionTracker.Builder(
                "mySelection",
                findViewById(R.id.rv_list_recordings),
                MyItemKeyProvider(adapter),
                MyItemDetailsLookup(findViewById(R.id.rv_list_recordings)),
                StorageStrategy.createStringStorage()
        ).withSelectionPredicate(
                SelectionPredicates.createSelectAnything()
        ).build()
        // The tracker is handed back to the adapter only after it is built, because building it
        // already needed the adapter.
        adapter.setTracker(selectionTracker)

        val selectAllBtn = findViewById<MaterialToolbar>(R.id.selection_toolbar).menu.findItem(R.id.select_all)
        val renameBtn = findViewById<MaterialToolbar>(R.id.selection_toolbar).menu.findItem(R.id.rename_action)
        val shareBtn = findViewById<MaterialToolbar>(R.id.selection_toolbar).menu.findItem(R.id.share_action)
        selectionTracker?.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                // For example, picking 1 of 5 rows shows the selection toolbar, hides the main one
                // and offers rename and share. Picking all 5 switches the icon to deselect and
                // sets allItemsSelected. With an empty list and nothing selected, 0 equals 0, so
                // the deselect branch is taken.
                val nItems: Int = selectionTracker!!.selection.size()
                findViewById<MaterialToolbar>(R.id.selection_toolbar).visibility = if (nItems > 0) VISIBLE else GONE
                findViewById<MaterialToolbar>(R.id.recordings_toolbar).visibility = if (nItems == 0) VISIBLE else GONE
                adapter.setSelectionActivated(nItems > 0)
                // The share and rename actions loop over every selected key, but they are only
                // offered when exactly one row is selected.
                renameBtn.isVisible = nItems == 1
                shareBtn.isVisible = nItems == 1
                if (nItems == adapter.itemCount) {
                    selectAllBtn.icon = ContextCompat.getDrawable(this@ListRecordingsActivity, R.drawable.ic_deselect_icon)
                    allItemsSelected = true
                } else {
                    selectAllBtn.icon = ContextCompat.getDrawable(this@ListRecordingsActivity, R.drawable.ic_baseline_select_all_24)
                    allItemsSelected = false
                }
                findViewById<MaterialToolbar>(R.id.selection_toolbar).title = "$nItems Selected"
            }
        })

        // The close icon clears the selection. The observer above then hides the selection toolbar
        // and brings back the main one.
        findViewById<MaterialToolbar>(R.id.selection_toolbar).setNavigationOnClickListener {
            selectionTracker?.clearSelection()
        }

        // Clicks in the selection toolbar are routed to this activity's onMenuItemClick, not to
        // onOptionsItemSelected.
        findViewById<MaterialToolbar>(R.id.selection_toolbar).setOnMenuItemClickListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu_sort_by -> sortRecordings()
            R.id.search -> searchRecording(item)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun sortRecordings() {
        // Preselection uses sortBy.ordinal, so it only highlights the right label if SORT declares
        // its constants in this same label order. The tap mapping below is explicit.
        val items = arrayOf("Name (A-Z)", "Name (Z-A)", "Date (Latest-Oldest)", "Date (Oldest-Latest)")
        var checkedItem = sortBy.ordinal
        val sortByDialog = AlertDialog.Builder(this)
        sortByDialog.setTitle("Sort by")
        // A tap both applies and closes the dialog, with no confirm step. For example, index 1
        // sets NAME_DESC and reloads the list in that order.
        sortByDialog.setSingleChoiceItems(items, checkedItem) { di, i ->
            sortBy = when (i) {
                0 -> SORT.NAME_ASC
                1 -> SORT.NAME_DESC
                2 -> SORT.DATE_DESC
                3 -> SORT.DATE_ASC
                else -> SORT.DATE_DESC
            }
            di.dismiss()

            // Refresh list after sort
            refreshAdapter()
        }
        val alert = sortByDialog.create()
        alert.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.recordings_menu, menu)
        return true
    }

    /**
     * The listeners are attached when the search item is selected. Expanding or collapsing reloads
     * the full list with no filter, so closing search drops any filter.
     */
    private fun searchRecording(item: MenuItem) {
        val searchView: SearchView = item.actionView as SearchView
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(p0: MenuItem?): Boolean {
                displayRecording()
                return true
            }

            override fun onMenuItemActionCollapse(p0: MenuItem?): Boolean {
                displayRecording()
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(p0: String?): Boolean {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on every text change.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                displayRecording(newText)
                return true
            }

        })
    }

    /**
     * Null or empty text shows the full sorted list. Otherwise it keeps titles containing the
     * text, ignoring case, so "task" keeps "Task 2.mp3". Filtering runs after sorting, so the
     * chosen order is kept.
     */
    fun displayRecording(newText: String? = null) {
        if (newText.isNullOrEmpty()) {
            refreshAdapter(filteredList = getRecordingsList(this, sortBy))
        } else {
            val filteredList = getRecordingsList(this, sortBy).filterTo(ArrayList()) { it.title!!.contains(newText, true) }
            refreshAdapter(filteredList = filteredList)
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.share_action -> {
                // The FileProvider authority is the package name plus ".provider", and it must
                // match a provider declared for the app. The read grant flag lets the chosen app
                // open the content URI.
                selectionTracker?.selection?.forEach {
                    val share = Intent(Intent.ACTION_SEND)
                    val filePath =
                        Environment.getExternalStorageDirectory().absolutePath + File.separator + "ToeflRecordings" + File.separator + it
                    share.type = "audio/*"
                    share.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this,
                            applicationContext.packageName + ".provider",
                            File(filePath)
                        )
                    )
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(share, "Share $it"))
                }
                selectionTracker?.clearSelection()
            }
            R.id.rename_action -> {
                // The dialog is prefilled with the current file name. On confirm, ".mp3" is
                // appended when missing, so "Task 1" becomes "Task 1.mp3" while "a.mp3" stays as
                // it is. A false result from renameFile is reported as a name clash.
                selectionTracker?.selection?.forEach { title ->
                    val renameRecordingDialog = MaterialDialog(this)
                    renameRecordingDialog.title(text = "Rename to")
                    renameRecordingDialog.input(prefill = title, inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                    renameRecordingDialog.positiveButton(R.string.confirm) {
                        val dirPath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "ToeflRecordings"
                        val filePath = dirPath + File.separator + title
                        var newFileName = renameRecordingDialog.getInputField()?.text.toString()
                        if (!newFileName.endsWith(".mp3")) {
                            newFileName = "$newFileName.mp3"
                        }
                        val renameSuccess = renameFile(filePath, newFileName)
                        if (!renameSuccess) {
                            Toast.makeText(renameRecordingDialog.context, "File name already exists", Toast.LENGTH_SHORT).show()
                        } else {
                            // Refresh recording list
                            refreshAdapter()
                            Toast.makeText(renameRecordingDialog.context, "Renamed successfully to $newFileName", Toast.LENGTH_SHORT).show()
                        }
                    }
                    renameRecordingDialog.negativeButton(R.string.cancel) {
                        renameRecordingDialog.dismiss()
                    }
                    renameRecordingDialog.show()
                }
                // The selection is cleared as soon as the dialog is shown. The confirm handler
                // still works because it captured the title when the dialog was built.
                selectionTracker?.clearSelection()
            }
            R.id.delete_action -> {
                val deleteConfirmationDialog = MaterialDialog(this)
                // The count is read when the dialog opens and reused in both the title and the
                // toast.
                val nItems = selectionTracker?.selection?.count()
                deleteConfirmationDialog.title(text = "Delete $nItems Recording(s)?")
                deleteConfirmationDialog.positiveButton(R.string.confirm) {
                    val dirPath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "ToeflRecordings"
                    selectionTracker?.selection?.forEach {
                        val filePath = dirPath + File.separator + it
                        // Fully qualified because Activity inherits its own deleteFile(String)
                        // member, which Kotlin would otherwise pick over the package-level
                        // function.
                        com.lansalix.toeflrecorderandtimer.deleteFile(filePath)
                    }
                    // The selection is cleared before the refresh, so keys of deleted files are
                    // not left selected.
                    selectionTracker?.clearSelection()
                    //Refresh recording list
                    refreshAdapter()
                    Toast.makeText(deleteConfirmationDialog.context, "$nItems recording(s) deleted", Toast.LENGTH_SHORT).show()
                }
                deleteConfirmationDialog.negativeButton(R.string.cancel) {
                    deleteConfirmationDialog.dismiss()
                }
                deleteConfirmationDialog.show()
            }
            R.id.select_all -> {
                if (!allItemsSelected) {
                    // Selects each row's title by position from the adapter's current list, so
                    // only rows shown by the current filter are selected.
                    for (i in 0 until adapter.itemCount) {
                        selectionTracker?.select(adapter.getRecordings()[i].title)
                    }
                } else
                    selectionTracker?.clearSelection()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val nItems = selectionTracker?.selection?.size()
        // Back first clears an active selection and only leaves the screen when nothing is
        // selected.
        if (nItems!! > 0) {
            selectionTracker?.clearSelection()
        } else super.onBackPressed()
    }

    /**
     * The default argument is evaluated on each call, so a call with no argument fetches the list
     * again using the current sortBy.
     */
    private fun refreshAdapter(filteredList: ArrayList<AudioRecordingModel> = getRecordingsList(this, sortBy)) {
        recordingsList.clear()
        recordingsList.addAll(filteredList)
        adapter.notifyDataSetChanged()
    }

    /**
     * Shows the placeholder when the adapter has no items and the list otherwise. It rechecks only
     * on full changes, inserts and removals, the notifications that can change the count.
     */
    class RecordingsListAdapterDataObserver(private val recyclerView: RecyclerView, private val emptyView: View?) : RecyclerView.AdapterDataObserver() {
        init {
            checkIfEmpty()
        }

        private fun checkIfEmpty() {
            // Does nothing while the placeholder is missing or no adapter is attached yet.
            if (emptyView != null && recyclerView.adapter != null) {
                val emptyViewVisible = recyclerView.adapter!!.itemCount == 0
                emptyView.visibility = if (emptyViewVisible) VISIBLE else GONE
                recyclerView.visibility = if (emptyViewVisible) GONE else VISIBLE
            }
        }

        override fun onChanged() {
            checkIfEmpty()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }
    }
}
