package com.lansalix.toeflrecorderandtimer

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.ToneGenerator
import android.os.Environment
import android.text.format.DateUtils
import com.lansalix.toeflrecorderandtimer.model.AudioRecordingModel
import java.io.File

enum class SORT { NAME_ASC, NAME_DESC, DATE_DESC, DATE_ASC }

/** Log tag named after the receiver's class. */
val Any.TAG: String
    get() = javaClass.simpleName

/** Pads a time to two digits, as the screen shows it: "5" gives "05". */
fun String.padString(): String = padStart(2, '0')

/**
 * Made on the first beep and shared by every later one.
 */
private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME) }

fun beep() {
    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
}

fun recordingsDir(): String =
    Environment.getExternalStorageDirectory().absolutePath + File.separator + "ToeflRecordings"

/**
 * The files in ToeflRecordings in the given order, each with its duration as m:ss and its date;
 * empty when the folder does not exist.
 */
fun getRecordingsList(context: Context, sortBy: SORT): ArrayList<AudioRecordingModel> {
    // listFiles gives null for a missing or unreadable folder, which yields an empty list.
    // Subfolders are left out.
    val files = File(recordingsDir()).listFiles()?.filter { it.isFile } ?: emptyList()
    val sorted = when (sortBy) {
        // Lowercased so case does not split the order: "Alpha" sorts before "beta".
        SORT.NAME_ASC -> files.sortedBy { it.name.lowercase() }
        SORT.NAME_DESC -> files.sortedByDescending { it.name.lowercase() }
        SORT.DATE_DESC -> files.sortedByDescending { it.lastModified() }
        SORT.DATE_ASC -> files.sortedBy { it.lastModified() }
    }
    return sorted.mapTo(ArrayList()) { file ->
        val retriever = MediaMetadataRetriever()
        // A file the retriever cannot read, or one without a duration, shows 0:00 instead of
        // failing the whole list.
        val durationMs = runCatching {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        }.getOrDefault(0L)
        // Always reached, since runCatching takes any failure above.
        retriever.release()
        // 65000 ms gives 65 s, shown as "1:05". Minutes are not capped: 3600000 ms shows "60:00".
        val seconds = durationMs / 1000
        AudioRecordingModel(
            file.name,
            "%d:%02d".format(seconds / 60, seconds % 60),
            DateUtils.formatDateTime(context, file.lastModified(),
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME),
            file.absolutePath
        )
    }
}

fun deleteFile(path: String): Boolean = File(path).delete()

/** False when a file of the new name exists in the same folder or the rename fails. */
fun renameFile(path: String, newName: String): Boolean {
    val file = File(path)
    val target = File(file.parent, newName)
    // The existence check runs first, so renameTo is never tried over an existing file.
    return !target.exists() && file.renameTo(target)
}
