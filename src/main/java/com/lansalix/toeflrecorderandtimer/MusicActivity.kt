/*
 * Plays one recording named by the Intent extras, with a play/pause button, a seek bar, and labels
 * for elapsed and total time. onStart binds to MusicService. When the service connects, the
 * activity registers a prepared listener and passes the file path. Only after the shared player
 * reports prepared does initialise set up the seek bar, the labels, completion handling and a
 * position refresh every second. onStop unbinds and cancels that refresh, so the whole cycle runs
 * again each time the activity becomes visible.
 */
package com.lansalix.toeflrecorderandtimer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class MusicActivity : AppCompatActivity() {

    lateinit var service: MusicService
    lateinit var seekBar: SeekBar
    lateinit var currentPosition: TextView
    lateinit var filepath: String
    private lateinit var button: FloatingActionButton
    private lateinit var timer: Timer
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(p0: ComponentName?, binder: IBinder?) {
            service = (binder as MusicService.MusicBinder).getService()
            // The prepared listener must be in place before setDataSource is called, because
            // setDataSource ends in prepareAsync and everything in initialise waits on that
            // callback.
            service.mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer) {
                    initialise()
                }
            })
            service.setDataSource(filepath)
        }

        override fun onServiceDisconnected(p0: ComponentName?) {
        }
    }

    private fun startSeekBarUpdates() {
        timer = Timer()
        // Ticks start at once and repeat every 1000 ms on the Timer's own thread. Each tick posts
        // its work to the main looper, because views may only be changed on the UI thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        val currentPos = service.mediaPlayer.currentPosition
                        seekBar.progress = currentPos
                        currentPosition.text = getDurationFromMs(currentPos)
                    }
                })
            }
        }, 0, 1000)
    }

    /**
     * This runs from the prepared callback, so the duration is valid here. The seek bar max is set
     * to the duration in milliseconds, so seek bar progress and the player position use the same
     * scale.
     */
    internal fun initialise() {
        val totalDurInMs = service.mediaPlayer.duration
        currentPosition = findViewById(R.id.player_current_position)
        currentPosition.text = "0:00"
        findViewById<TextView>(R.id.complete_position).text = getDurationFromMs(totalDurInMs)
        seekBar = findViewById(R.id.seekbar)
        seekBar.max = totalDurInMs
        startSeekBarUpdates()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                service.seekTo(seekBar.progress)
                // The position is read back from the player rather than keeping the dragged value,
                // so the bar and label follow what the player reports.
                seekBar.progress = service.mediaPlayer.currentPosition
                currentPosition.text = getDurationFromMs(seekBar.progress)
            }

            override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromTouch: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        })
        // On completion, the bar and the player both go back to 0 and the icon shows play, so the
        // next press starts from the beginning.
        service.mediaPlayer.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            seekBar.progress = 0
            button.setImageDrawable(
                ContextCompat.getDrawable(
                    this@MusicActivity,
                    android.R.drawable.ic_media_play
                )
            )
            service.seekTo(seekBar.progress)
        })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play)
        val args = this.intent.extras

        // The launching Intent must carry extras with a "filepath" string. If either is missing,
        // the !! throws and onCreate fails.
        filepath = args!!.getString("filepath")!!
        findViewById<TextView>(R.id.tv_title).text = args.getString("filename")

        button = findViewById(R.id.button)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                service.playOrPause()
                // The icon is chosen from isPlaying after the toggle, so it shows the action the
                // next press will take.
                if (service.mediaPlayer.isPlaying)
                    button.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@MusicActivity,
                            android.R.drawable.ic_media_pause
                        )
                    )
                else
                    button.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@MusicActivity,
                            android.R.drawable.ic_media_play
                        )
                    )
            }

        })
    }

    /**
     * Unbinding in onStop pairs with the bind in onStart, so each visible period holds exactly one
     * binding; the seek-bar updates stop too, and start again once the rebound player is prepared.
     */
    override fun onStop() {
        super.onStop()
        unbindService(connection)
        if (::timer.isInitialized) timer.cancel()
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, MusicService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. Player setup then continues
        // in onServiceConnected.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds, padding the seconds to two
     * digits. For example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, so "2:05". Minutes
     * are not folded into hours, so 3600000 ms gives "60:00".
     */
    internal fun getDurationFromMs(durationMs: Int): String {
        val seconds =
            TimeUnit.MILLISECONDS.toSeconds(durationMs.toLong()) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(
                    durationMs.toLong()
                )
            )
        var duration: String = TimeUnit.MILLISECONDS.toMinutes(durationMs.toLong()).toString() + ":"
        duration += if (seconds < 10) "0$seconds" else seconds.toString()
        return duration
    }
}
