package com.lansalix.toeflrecorderandtimer

import com.lansalix.toeflrecorderandtimer.model.ToeflRecordingModel

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records one answer per start, into a new file named by the date and time under ToeflRecordings.
 */
class ToeflRecordingFlow(private val toeflRecordingModel: ToeflRecordingModel) {

    private var recordingManager: RecordingManager? = null

    fun start() {
        // Names are unique only to the second. Locale.US keeps the digits ASCII whatever the
        // device locale.
        val name = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date()) + ".mp3"
        val dir = recordingsDir()
        recordingManager = RecordingManager(dir).apply {
            startRecording(dir + File.separator + name)
        }
    }

    /**
     * Does nothing when nothing records: the flow is stopped at launch and again after the
     * recording timer has stopped it.
     */
    fun stop() {
        recordingManager?.stopRecording()
        // Cleared so a later stop finds nothing to stop.
        recordingManager = null
    }
}
