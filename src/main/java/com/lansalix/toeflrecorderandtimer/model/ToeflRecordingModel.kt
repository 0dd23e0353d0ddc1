/*
 * Holds timer and recording-flow state as LiveData; the toggle flips flow and time-editing
 * together, and reset restores the 15 and 45 defaults.
 */
package com.lansalix.toeflrecorderandtimer.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ToeflRecordingModel : ViewModel() {

    val isRecordingFlowOn = MutableLiveData<Boolean>(true)

    val preparationTime = MutableLiveData("15")

    val recordingTime = MutableLiveData("45")

    val canChangeTime = MutableLiveData(true)

    val recordingButtonText = MutableLiveData("Button Text")


    fun toggleRecordingFlow() {
        // Both start true and flip in one step here, so this toggle alone keeps them equal.
        isRecordingFlowOn.value = !isRecordingFlowOn.value!!
        canChangeTime.value = !canChangeTime.value!!
    }

    fun resetTimers() {
        preparationTime.value = "15"
        recordingTime.value = "45"
    }
}
