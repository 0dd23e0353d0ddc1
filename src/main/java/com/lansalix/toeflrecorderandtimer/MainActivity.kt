/*
 * Runs a timed practice session: a preparation countdown, a beep, then a recording countdown. Both
 * lengths can be edited through number dialogs. The times and button text live in
 * ToeflRecordingModel, which the layout binds to, and changes to isRecordingFlowOn start or stop
 * the session once the audio and storage permissions are granted. Two java.util.Timer tasks tick
 * on background threads and post every model update to the main thread. A main-looper Handler
 * delays the start of recording by one second after the beep, and ToeflRecordingFlow is started
 * and stopped alongside the countdowns.
 */
package com.lansalix.toeflrecorderandtimer

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsOptions
import com.lansalix.toeflrecorderandtimer.databinding.ActivityMainBinding
import com.lansalix.toeflrecorderandtimer.model.ToeflRecordingModel
import java.util.Timer
import kotlin.concurrent.timerTask

class MainActivity : AppCompatActivity() {

    /**
     * Obtained from ViewModelProvider, so the same instance survives configuration changes and
     * keeps the displayed times.
     */
    private lateinit var toeflRecordingModel: ToeflRecordingModel
    private lateinit var toeflRecordingFlow: ToeflRecordingFlow

    /**
     * Replaced with new instances when stopped, because a cancelled java.util.Timer throws
     * IllegalStateException if a task is scheduled on it again.
     */
    private var preparationTimer = Timer()
    private var recordingTimer = Timer()
    /**
     * Bound to the main looper so the delayed recording start runs on the UI thread and can be
     * removed all at once with removeCallbacksAndMessages.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toeflRecordingModel = ViewModelProvider(this).get(ToeflRecordingModel::class.java)
        toeflRecordingModel.recordingButtonText.value = getString(R.string.start_recording)

        val binding: ActivityMainBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_main)
        binding.lifecycleOwner = this
        binding.recordingFlowModel = toeflRecordingModel

        toeflRecordingFlow = ToeflRecordingFlow(toeflRecordingModel)

        // A false flag starts the preparation countdown and a true flag stops everything. Either
        // branch runs only after both permissions are granted.
        toeflRecordingModel.isRecordingFlowOn.observe(this, Observer {

            runWithPermissions(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                options = QuickPermissionsOptions(rationaleMessage = getString(R.string.permission_rationale))
            ) {
                if (!it) {
                    startPreparationUITicker()
                    toeflRecordingModel.recordingButtonText.value = getString(R.string.stop_recording)
                } else {
                    stopUITicker()
                    toeflRecordingModel.recordingButtonText.value = getString(R.string.start_recording)
                }
            }
        })
    }

    /**
     * Takes a View so the layout can call it directly as a click handler.
     */
    fun createRecordingDialog(view: View) {
        val dialog = MaterialDialog(this)
        dialog.input(
            prefill = "${toeflRecordingModel.recordingTime.value}",
            inputType = InputType.TYPE_CLASS_NUMBER
        ) { _, text ->
            Log.i(dialog.TAG, "$text")
            validateInputAndSet(text, toeflRecordingModel.recordingTime)
        }
        dialog.title(R.string.set_recording_time)
        dialog.positiveButton(R.string.set)
        dialog.cornerRadius(res = R.dimen.md_corner_radius)
        dialog.show()
    }

    fun createPreparationDialog(view: View) {
        val dialog = MaterialDialog(this)
        dialog.input(
            prefill = "${toeflRecordingModel.preparationTime.value}",
            inputType = InputType.TYPE_CLASS_NUMBER
        ) { _, text ->
            Log.i(dialog.TAG, "$text")
            validateInputAndSet(text, toeflRecordingModel.preparationTime)
        }
        dialog.title(R.string.set_preparation_time)
        dialog.positiveButton(R.string.set)
        dialog.cornerRadius(res = R.dimen.md_corner_radius)
        dialog.show()
    }

    private fun validateInputAndSet(
        text: CharSequence,
        timeStringLiveData: MutableLiveData<String>
    ) {
        // Only digits can be typed, so the parsed number is never negative. Values outside 1..999,
        // and numbers too long for an Int (null), leave the time unchanged and show a toast.
        val inputInt = text.toString().toIntOrNull()
        // "45" is stored, while "0", "1000" or a number too long for an Int shows the toast.
        if (inputInt in 1..999)
            timeStringLiveData.value = text.toString().padString()
        else
            Toast.makeText(this, "Time must be between 1 and 999 sec", Toast.LENGTH_SHORT).show()
    }

    private fun stopUITicker() {
        preparationTimer.cancel()
        recordingTimer.cancel()
        preparationTimer = Timer()
        // The new timers are ready for the next session without recreating the activity.
        recordingTimer = Timer()
        // Drops a recording start that the preparation ticker has posted but not yet run.
        handler.removeCallbacksAndMessages(null)
        toeflRecordingFlow.stop()
        toeflRecordingModel.resetTimers()
    }

    // Counts the preparation time down each second, then beeps and starts recording.
    private fun startPreparationUITicker() {
        // The countdown starts from the value currently shown, which the dialogs keep numeric.
        // With 3, ticks at about 0, 1 and 2 s display 2, 1 and 0. The tick near 3 s beeps, and
        // recording starts a second later.
        var preparationTime = Integer.parseInt(toeflRecordingModel.preparationTime.value!!)
        preparationTimer.scheduleAtFixedRate(timerTask {
            if (preparationTime == 0) {
                this.cancel()
                // Cancelling the task alone would leave the timer thread alive, so the timer is
                // cancelled too.
                preparationTimer.cancel()
                beep()
                // Posted through the handler so stopUITicker or onDestroy can still drop it during
                // the one-second gap.
                handler.postDelayed({
                    startRecordingUITicker()
                    toeflRecordingFlow.start()
                }, 1000L)
            } else {
                runOnUiThread {
                    preparationTime--
                    toeflRecordingModel.preparationTime.value =
                        preparationTime.toString().padString()
                }
            }
        }, 0L, 1000L)
    }

    // Counts the recording time down each second, then stops the recording flow.
    private fun startRecordingUITicker() {
        // Counts down from the recording time currently shown, in the same way as the preparation
        // countdown.
        var recordingTime = Integer.parseInt(toeflRecordingModel.recordingTime.value!!)
        recordingTimer.scheduleAtFixedRate(timerTask {
            if (recordingTime == 0) {
                this.cancel()
                recordingTimer.cancel()
                // The flow is stopped on the timer thread, while the model writes that follow are
                // posted to the main thread, like every other model update here.
                toeflRecordingFlow.stop()
                runOnUiThread {
                    toeflRecordingModel.toggleRecordingFlow()
                    toeflRecordingModel.resetTimers()
                }
            } else {
                runOnUiThread {
                    // The decrement and the display update both happen on the main thread, in one
                    // posted block.
                    recordingTime--
                    toeflRecordingModel.recordingTime.value = recordingTime.toString().padString()
                }
            }
        }, 0L, 1000L)
    }

    // The countdowns and any recording end with the screen; a recreated screen's observer starts
    // the countdown again from the model.
    override fun onDestroy() {
        super.onDestroy()
        preparationTimer.cancel()
        recordingTimer.cancel()
        handler.removeCallbacksAndMessages(null)
        toeflRecordingFlow.stop()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_list_recordings -> {
                // The recordings list opens only after storage permission is granted, because it
                // reads files from external storage.
                runWithPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    startActivity(Intent(this, ListRecordingsActivity::class.java))
                }
            }
            R.id.menu_about -> startActivity(Intent(this, AboutActivity::class.java))
            R.id.menu_share_app -> {
                // The shared text comes from a string resource formatted with this app's package
                // name.
                ShareCompat.IntentBuilder.from(this).setType("text/plain")
                    .setChooserTitle(getString(R.string.share_toefl_rec_app))
                    .setText(getString(R.string.share_text, packageName)).startChooser()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Handled items return true. Anything else returns the superclass result from the else
        // branch.
        return true
    }
}
