/*
 * Robolectric tests drive ListRecordingsActivity over files written into ToeflRecordings on the
 * test's external storage. open writes each named file with its own name as content and a
 * modification time one minute after the previous file, then launches the activity. touchRow sends
 * a down and an up to one row with a chosen hold between them, which turns the press into a
 * long-press or a tap. selectionAction runs an item of the selection toolbar's menu. The tests
 * cover the empty view, durations, every sort order, search, selection gestures, rename, delete
 * and share.
 */
package com.lansalix.toeflrecorderandtimer

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListRecordingsActivityTest {
    /**
     * The same folder that recordingsDir() names.
     */
    private val dir = File(Environment.getExternalStorageDirectory(), "ToeflRecordings")
    private lateinit var activity: ListRecordingsActivity
    /**
     * Getters look the views up again on each read, because open replaces the activity.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv_list_recordings)
    private val selectionToolbar get() = activity.findViewById<Toolbar>(R.id.selection_toolbar)

    /** Opens the list over files written oldest first. */
    private fun open(vararg names: String) {
        // File i gets the base time plus i minutes, so open("a.mp3", "b.mp3") makes a.mp3 the
        // older file and b.mp3 the newer.
        names.forEachIndexed { i, name ->
            File(dir.apply { mkdirs() }, name).apply { writeText(name) }.setLastModified(1_000_000_000_000L + i * 60_000L)
        }
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(ListRecordingsActivity::class.java).setup().get()
        settle()
    }

    private fun titles() = (list.adapter as RecordingsListAdapter).getRecordings().map { it.title }

    /**
     * A 1000 ms hold lets the looper clock pass the long-press delay, so the tracker sees a
     * long-press; a 50 ms hold arrives as a tap.
     */
    private fun touchRow(row: Int, holdMs: Long) {
        val view = list.getChildAt(row)
        val (x, y) = view.width / 2f to view.top + view.height / 2f
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        settle(holdMs)
        // The up event keeps the down time, so the pair reads as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    private fun selectionAction(id: Int) {
        // Runs the item as if the user chose it from the toolbar.
        selectionToolbar.menu.performIdentifierAction(id, 0)
        settle()
    }


    @Test
    fun showsTheEmptyViewWithoutRecordings() {
        open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rv_empty).visibility)
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun listsRecordingsWithTheirDuration() {
        // Metadata is keyed by path: 65000 ms gives 65 s, shown as 1:05.
        ShadowMediaMetadataRetriever.addMetadata(File(dir, "a.mp3").path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        open("a.mp3", "b.mp3")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_empty).visibility)
        // The default order is newest first, and b.mp3 was written a minute after a.mp3.
        assertEquals(listOf("b.mp3", "a.mp3"), titles())
        val row = list.getChildAt(1)
        assertEquals("a.mp3", row.findViewById<TextView>(R.id.tv_recording_title).text)
        assertTrue(row.findViewById<TextView>(R.id.tv_recording_details).text.startsWith("1:05"))
    }

    @Test
    fun sortsInEachOrder() {
        // Written as b, c, a, so the time order is b, c, a while the name order is a, b, c.
        open("b.mp3", "c.mp3", "a.mp3")
        // Keys are rows of the sort dialog: 0 name ascending, 1 name descending, 2 newest first
        // (a, c, b), 3 oldest first (b, c, a).
        val expected = mapOf(
            0 to listOf("a.mp3", "b.mp3", "c.mp3"),
            1 to listOf("c.mp3", "b.mp3", "a.mp3"),
            3 to listOf("b.mp3", "c.mp3", "a.mp3"),
            2 to listOf("a.mp3", "c.mp3", "b.mp3")
        )
        for ((row, order) in expected) {
            // The sort dialog is reopened from the menu for each order.
            shadowOf(activity).clickMenuItem(R.id.menu_sort_by)
            settle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, row, 0)
            settle()
            assertEquals(order, titles())
        }
    }

    @Test
    fun searchNarrowsByTitleAndCollapsingRestores() {
        open("Alpha.mp3", "beta.mp3", "alphabet.mp3")
        val menu = activity.findViewById<Toolbar>(R.id.recordings_toolbar).menu
        // Expands the search item so its SearchView exists before a query is set.
        menu.performIdentifierAction(R.id.search, 0)
        settle()
        val search = menu.findItem(R.id.search)
        (search.actionView as SearchView).setQuery("ALPHA", false)
        settle()
        assertEquals(listOf("alphabet.mp3", "Alpha.mp3"), titles())
        // Collapsing the search brings back all three recordings.
        search.collapseActionView()
        settle()
        assertEquals(3, titles().size)
    }

    @Test
    fun longPressSelectsTapsToggleSelectAllAndBackClear() {
        open("a.mp3", "b.mp3", "c.mp3")
        touchRow(0, holdMs = 1000)
        assertEquals(View.VISIBLE, selectionToolbar.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recordings_toolbar).visibility)
        // The selection toolbar's title counts the selected rows.
        assertEquals("1 Selected", selectionToolbar.title)
        assertTrue(list.getChildAt(0).isActivated)

        touchRow(1, holdMs = 50)
        assertEquals("2 Selected", selectionToolbar.title)
        // While a selection exists, a tap only toggles its row and opens no player.
        assertTrue(shadowOf(activity).nextStartedActivity == null)
        touchRow(1, holdMs = 50)
        assertEquals("1 Selected", selectionToolbar.title)

        selectionAction(R.id.select_all)
        assertEquals("3 Selected", selectionToolbar.title)
        // A second select_all while everything is selected clears the selection, which hides the
        // selection toolbar.
        selectionAction(R.id.select_all)
        assertEquals(View.GONE, selectionToolbar.visibility)

        touchRow(2, holdMs = 1000)
        // Back with a selection active clears it instead of leaving the activity.
        activity.onBackPressed()
        settle()
        assertEquals(View.GONE, selectionToolbar.visibility)
        assertFalse(activity.isFinishing)
        // Clearing rebinds the row, so it is no longer drawn activated.
        assertFalse(list.getChildAt(2).isActivated)
    }

    @Test
    fun renamesAddingMp3AndRefusesAClash() {
        open("a.mp3", "b.mp3")
        // Selects through the tracker directly, without touch gestures.
        activity.selectionTracker!!.select("a.mp3")
        selectionAction(R.id.rename_action)
        // The extension is added, so "talk" becomes talk.mp3.
        confirmDialog("talk")
        assertTrue(File(dir, "talk.mp3").exists())
        assertFalse(File(dir, "a.mp3").exists())
        assertTrue(titles().contains("talk.mp3"))

        activity.selectionTracker!!.select("b.mp3")
        selectionAction(R.id.rename_action)
        // A name that already ends in .mp3 is not extended again, and it clashes with the existing
        // talk.mp3.
        confirmDialog("talk.mp3")
        assertEquals("File name already exists", ShadowToast.getTextOfLatestToast())
        // b.mp3 still holds its own name as content, so nothing was written over it.
        assertEquals("b.mp3", File(dir, "b.mp3").readText())
    }

    @Test
    fun deletesTheSelectedAfterConfirming() {
        open("a.mp3", "b.mp3")
        activity.selectionTracker!!.select("a.mp3")
        activity.selectionTracker!!.select("b.mp3")
        selectionAction(R.id.delete_action)
        confirmDialog()
        assertEquals(0, dir.list()!!.size)
        // The toast counts the deleted files.
        assertEquals("2 recording(s) deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rv_empty).visibility)
    }

    @Test
    fun sharesTheSelectedAsAContentUri() {
        // FileProvider caches its roots per authority for the whole process, while each test has
        // fresh storage.
        forgetFileProviderRoots()
        open("a.mp3")
        activity.selectionTracker!!.select("a.mp3")
        selectionAction(R.id.share_action)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals(activity.packageName + ".provider", uri.authority)
        // The provider maps the recordings folder to the recordings path segment.
        assertEquals("/recordings/a.mp3", uri.path)
        // Sharing ends the selection.
        assertEquals(View.GONE, selectionToolbar.visibility)
    }
}
