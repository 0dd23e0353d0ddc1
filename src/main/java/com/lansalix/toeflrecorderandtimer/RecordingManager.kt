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
        val dirFile = File(baseDir)
        if(dirFile.exists() == false)
            dirFile.mkdir()
    }

    fun startRecording(recordingName: String) {
        // The calls follow the order MediaRecorder requires: source, format, file, encoder, then
        // prepare.
        // A failing prepare or start releases the new recorder before the exception goes on.
        mediaRecorder = MediaRecorder()
        try {
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(recordingName)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                prepare()
            }
            mediaRecorder.start()
        } catch (e: Exception) {
            mediaRecorder.release()
            throw e
        }
    }

    /**
     * The recorder is released, even when stop throws, so startRecording must run again before
     * the next stop.
     */
    fun stopRecording() {
        try {
            mediaRecorder.stop()
        } finally {
            mediaRecorder.release()
        }
    }

}
