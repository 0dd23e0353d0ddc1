/*
 * Bundles four string fields describing one recording into an immutable value.
 */
package com.lansalix.toeflrecorderandtimer.model

data class AudioRecordingModel(
    val title: String,
    val recordingTime: String,
    val data: String,
    val path: String
)
