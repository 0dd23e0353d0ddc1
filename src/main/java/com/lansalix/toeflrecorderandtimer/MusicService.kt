/*
 * Wraps one MediaPlayer kept in the companion object, so every instance of this service shares it.
 * Clients reach the service through the local binder. setDataSource resets the player, loads the
 * file through a FileProvider URI under the package's ".provider" authority, and prepares it
 * asynchronously. Callers therefore need their prepared listener set first.
 */
package com.lansalix.toeflrecorderandtimer

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder

import androidx.core.content.FileProvider

import java.io.File

class MusicService : Service() {

    val mediaPlayer: MediaPlayer
        get() = Companion.mediaPlayer

    private val localBinder = MusicBinder()

    companion object {
        var mediaPlayer: MediaPlayer = MediaPlayer()
    }

    fun setDataSource(filepath: String){
        // reset returns the player to its idle state, so a new source can be set even if another
        // file was loaded before.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(this,
            FileProvider.getUriForFile(this,
                applicationContext.packageName+".provider",
                File(filepath)))
        mediaPlayer.prepareAsync()

    }

    fun playOrPause(){
        if(mediaPlayer.isPlaying)
            mediaPlayer.pause()
        else
            mediaPlayer.start()
    }

    fun seekTo(position: Int){
        mediaPlayer.seekTo(position)
    }

    override fun onBind(intent: Intent): IBinder {
        return localBinder
    }

    override fun onDestroy() {
        super.onDestroy()
        if(mediaPlayer.isPlaying)
            mediaPlayer.stop()
    }

    inner class MusicBinder: Binder() {
        fun getService(): MusicService = this@MusicService
    }
}
