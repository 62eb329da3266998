/*
 * A SeekBar tied to the music stream volume. It is its own change listener and writes every
 * progress change to AudioManager. While attached to a window, it listens for volume-change
 * broadcasts so that changes made elsewhere move the thumb. Its range is set from the stream's
 * maximum volume when it is built.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.AttributeSet
import android.util.Log
import android.widget.SeekBar

class VolumeSeekBar : SeekBar, SeekBar.OnSeekBarChangeListener {

	private var audioManager: AudioManager? = null

	var maxVolume: Int = 0
		get() = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0
		set(value) {
			field = value
		}

	var volume: Int?
		get() = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
		set(value) {
			// Flags 0 means the system volume panel is not shown; a null value changes nothing.
			value?.let { audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0) }
		}

	constructor(context: Context) : super(context, null) {
		init()
	}
	
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init()
	}
	
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		init()
	}

	private var volumeReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			volume?.let {
				progress = volume!!
			}
		}
	}
	
	private fun init() {
		audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
		max = maxVolume
		super.setOnSeekBarChangeListener(this)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

		// Syncs the thumb with the current volume before broadcasts start arriving.
		progress = volume ?: 0
		context.registerReceiver(volumeReceiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()

		// Register on attach and unregister on detach keep the receiver paired with the window
		// lifetime.
		context.unregisterReceiver(volumeReceiver)
	}

	override fun onStartTrackingTouch(seekBar: SeekBar?) {
	}

	override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
		Log.d("DEBUG", "Vol: $progress")
		// fromUser is not checked, so progress set by the receiver is also written back as the
		// volume.
		volume = progress
	}

	override fun onStopTrackingTouch(seekBar: SeekBar?) {
		volume = progress
	}
}
