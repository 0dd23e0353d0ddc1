package com.lansalix.toeflrecorderandtimer

import android.media.MediaRecorder

import java.io.File

class RecordingManager(baseDir: String){

    private lateinit var mediaRecorder: MediaRecorder

    /**
     * Creates only the last directory level; a missing parent makes mkdir fail without an
     * exception.
     */
    init{
        val dirFlle = File(baseDir)
        if(dirFlle.exists() == false)
            dirFlle.mkdir()
    }

    fun startRecording(recordingName: String) {
        // The calls follow the order MediaRecorder requires: source, format, file, encoder, then
        // prepare.
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(recordingName)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            prepare()
        }
        mediaRecorder.start()
    }

    /**
     * The recorder is released, so startRecording must run again before the next stop.
     */
    fun stopRecording() {
        mediaRecorder.stop()
        mediaRecorder.release()
    }

}
