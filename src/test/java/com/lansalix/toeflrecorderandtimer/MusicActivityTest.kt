/*
 * Robolectric tests drive MusicActivity as it opens from a tap in the recordings list. Setup
 * writes answer.mp3, tells ShadowMediaPlayer that its content URI lasts 5000 ms, lets bindService
 * connect to a real MusicService, then taps the list's first row and builds the player from the
 * intent the tap started. The player is read through MusicService.mediaPlayer. The tests cover
 * play, pause and seeking, the reset after completion, and the seek bar timer across stop and
 * restart.
 */
package com.lansalix.toeflrecorderandtimer

import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Timer
import kotlin.concurrent.timerTask

@RunWith(RobolectricTestRunner::class)
class MusicActivityTest {
    private lateinit var controller: ActivityController<MusicActivity>
    private val activity get() = controller.get()
    /**
     * Read on every access, so it reflects the player as it is at that moment.
     */
    private val player get() = MusicService.mediaPlayer
    private val button get() = activity.findViewById<FloatingActionButton>(R.id.button)
    private val seekBar get() = activity.findViewById<SeekBar>(R.id.seekbar)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The resource id the button's drawable was made from, which tells play from pause.
     */
    private fun icon() = shadowOf(button.drawable).createdFromResId

    /** Opens the player from the recordings list's row, as a tap does. */
    @Before
    fun openFromTheList() {
        val app = RuntimeEnvironment.getApplication()
        // FileProvider's cached roots would point at an earlier test's storage.
        forgetFileProviderRoots()
        val dir = File(Environment.getExternalStorageDirectory(), "ToeflRecordings").apply { mkdirs() }
        val file = File(dir, "answer.mp3").apply { writeText("audio") }
        // The media info is keyed by this content URI, so it only applies if playback opens the
        // same URI.
        val uri = FileProvider.getUriForFile(app, app.packageName + ".provider", file)
        // 5000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(5000, 0))
        val service = Robolectric.setupService(MusicService::class.java)
        // Any bindService call for MusicService then connects to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java), service.onBind(Intent()))

        val list = Robolectric.buildActivity(ListRecordingsActivity::class.java).setup().get()
        settle()
        list.findViewById<RecyclerView>(R.id.rv_list_recordings).getChildAt(0).performClick()
        // The intent the tap started, with the recording's path and name as extras.
        controller = Robolectric.buildActivity(MusicActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        settle()
    }

    @Test
    fun showsTheRecordingPlaysPausesAndSeeks() {
        assertEquals("answer.mp3", text(R.id.tv_title))
        // 5000 ms shows as 0:05.
        assertEquals("0:05", text(R.id.complete_position))
        assertEquals(android.R.drawable.ic_media_play, icon())

        button.performClick()
        assertTrue(player.isPlaying)
        assertEquals(android.R.drawable.ic_media_pause, icon())

        button.performClick()
        assertFalse(player.isPlaying)
        assertEquals(android.R.drawable.ic_media_play, icon())

        // A drag ending at 60% of the bar seeks there; the bar follows once the player has moved.
        val (x, y) = seekBar.width * 0.6f to seekBar.height / 2f
        val down = SystemClock.uptimeMillis()
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0))
        // The bar moves only when the timer next reads the player, so the test waits for it.
        waitFor { seekBar.progress > 0 }
        // 60% of 5000 ms is 3000 ms; the range leaves room for the bar's padding.
        assertTrue(player.currentPosition in 2500..3500)
        assertEquals(player.currentPosition, seekBar.progress)
        assertEquals("0:03", text(R.id.player_current_position))
    }

    @Test
    fun completionResetsTheBarAndTheIcon() {
        button.performClick()
        // Six seconds runs past the 5000 ms duration, so completion fires.
        settle(6000)
        assertFalse(player.isPlaying)
        assertEquals(0, seekBar.progress)
        assertEquals(0, player.currentPosition)
        assertEquals(android.R.drawable.ic_media_play, icon())
    }

    @Test
    fun barUpdatesStopWithThePlayerAndStartAgainWithIt() {
        val first = activity.field("timer") as Timer
        controller.stop()
        // A cancelled Timer throws on schedule, so this shows that stopping cancelled the timer.
        assertThrows(IllegalStateException::class.java) { first.schedule(timerTask {}, 0) }

        controller.restart()
        settle()
        // Restarting makes a new timer, since a cancelled one cannot be used again.
        assertNotSame(first, activity.field("timer"))
        button.performClick()
        // The new timer moves the bar again once playback starts.
        waitFor { seekBar.progress > 0 }
    }
}
