/*
 * Robolectric tests drive MainActivity with record-audio and storage permissions granted before it
 * starts. Times are set through each view's input dialog, and the full flow runs on real timer
 * threads, so waitFor interleaves sleeping with running the main looper. Reflection reaches the
 * recorder inside the flow to check the source, the output path and the final state. The last test
 * follows the menu into the recordings list, the about page with its email link, and the app
 * share.
 */
package com.lansalix.toeflrecorderandtimer

import android.Manifest
import android.content.Intent
import android.media.MediaRecorder
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val button get() = activity.findViewById<Button>(R.id.recording_button)

    @Before
    fun setUp() {
        // Granted before the activity is built, so it already holds both permissions when it is
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    private fun time(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * A click on a time opens its input dialog, and confirmDialog types the value and confirms it.
     */
    private fun setTime(id: Int, value: String) {
        activity.findViewById<View>(id).performClick()
        settle()
        confirmDialog(value)
    }

    @Test
    fun eachTimeIsSetThroughItsDialogAndOutOfRangeIsRefused() {
        setTime(R.id.preparation_time, "5")
        setTime(R.id.recording_time, "120")
        // Single digits are padded to two, so 5 shows as 05; 120 has three digits and stays as it
        // is.
        assertEquals("05", time(R.id.preparation_time))
        assertEquals("120", time(R.id.recording_time))

        setTime(R.id.recording_time, "0")
        // Zero is outside 1 to 999, so it is refused and the old 120 stays.
        assertEquals("Time must be between 1 and 999 sec", ShadowToast.getTextOfLatestToast())
        assertEquals("120", time(R.id.recording_time))
        // Eleven digits is past the Int range; it is refused as well, which makes it the second
        // toast.
        setTime(R.id.preparation_time, "12345678901")
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("05", time(R.id.preparation_time))
    }

    @Test
    fun flowCountsDownBeepsRecordsThenStopsAndResets() {
        // One-second times keep the whole run to a few seconds.
        setTime(R.id.preparation_time, "1")
        setTime(R.id.recording_time, "1")
        button.performClick()
        settle()
        assertEquals("Stop recording", button.text)
        // The time views are disabled while the flow runs.
        assertFalse(activity.findViewById<View>(R.id.preparation_time).isEnabled)

        waitFor { time(R.id.preparation_time) == "00" }
        // A beep marks the end of preparation.
        waitFor { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        var recorder: MediaRecorder? = null
        waitFor {
            // The chain stays null until the recording starts, so the wait also waits for it.
            recorder = activity.field("toeflRecordingFlow")?.field("recordingManager")?.field("mediaRecorder") as MediaRecorder?
            recorder != null
        }
        val shadow = shadowOf(recorder)
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.audioSource)
        val path = File(shadow.outputPath)
        // The recording goes into ToeflRecordings under the external storage root.
        assertEquals(File(Environment.getExternalStorageDirectory(), "ToeflRecordings"), path.parentFile)
        assertTrue(path.name.endsWith(".mp3"))

        waitFor { button.text == "Start recording" }
        // Once the recording time has run out, the recorder has been released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.state)
        // Both times return to 15 and 45, not the 1 and 1 set above.
        assertEquals("15", time(R.id.preparation_time))
        assertEquals("45", time(R.id.recording_time))
        assertTrue(activity.findViewById<View>(R.id.recording_time).isEnabled)
    }

    @Test
    fun stoppingEarlyEndsTheCountdownAndTheRecordingToCome() {
        // With the starting 15-second preparation, seeing 14 shows that the countdown is running.
        button.performClick()
        waitFor { time(R.id.preparation_time) == "14" }
        button.performClick()
        settle()
        assertEquals("Start recording", button.text)
        assertEquals("15", time(R.id.preparation_time))
        // Sleeping past the next tick shows that the countdown has really stopped and that no beep
        // comes.
        Thread.sleep(1500)
        settle()
        assertEquals("15", time(R.id.preparation_time))
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())

        // Stopped in the second between the beep and the recording's start.
        setTime(R.id.preparation_time, "1")
        button.performClick()
        waitFor { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        Thread.sleep(200)
        button.performClick()
        // Two seconds covers the moment the recording would have begun; a null manager means no
        // recording was left running.
        settle(2000)
        assertEquals(null, activity.field("toeflRecordingFlow")?.field("recordingManager"))
        assertEquals("Start recording", button.text)
    }

    @Test
    fun menuOpensRecordingsAboutAndShare() {
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(R.id.menu_list_recordings)
        assertEquals(ListRecordingsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        shadow.clickMenuItem(R.id.menu_about)
        val about = shadow.nextStartedActivity
        assertEquals(AboutActivity::class.java.name, about.component!!.className)
        // The about page is built from the intent the menu started.
        val page = Robolectric.buildActivity(AboutActivity::class.java, about).setup().get()
        val root = page.window.decorView
        assertTrue(root.withText(app.getString(R.string.description)) != null)
        var email = root.withText("Contact us")!!
        // Climbs from the text to the nearest clickable ancestor, which is the view that carries
        // the click.
        while (!email.isClickable) email = email.parent as View
        email.performClick()
        val mail = shadowOf(page).nextStartedActivity
        // The email intent is addressed to the support address alone.
        assertEquals(listOf(app.getString(R.string.support_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        shadow.clickMenuItem(R.id.menu_share_app)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text includes the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.packageName))
    }
}
