/*
 * Seek bar tied to the music stream volume: its maximum is the stream maximum and its progress is
 * the current stream volume. isTouchSeek picks the direction of sync: when true, progress changes
 * write the stream volume; when false, a volume-change broadcast received while the bar is
 * attached to a window refreshes the progress.
 */
package com.zennolor.audioconnect.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.zennolor.audioconnect.util.MyLogger;

public class VolumeSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener{
    private AudioManager audioManager;
    private int maxVolume =0;
    private int volume;
    private boolean isTouchSeek ;

    public VolumeSeekBar(Context context) {
        super(context);
        init();
    }

    public VolumeSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VolumeSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //MAX音量取得
    public int getMaxVolume()
    {
        // Reads the stream maximum and also sets it as the bar's max.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setMax(maxVolume);
        MyLogger.getInstance().debugLog(10, "VolumeSeekBar getMaxVolume(): maxVolume = " + maxVolume);
        return maxVolume;
    }

    //現在の音量取得
    public int getVolume() {
        // Reads the stream volume and moves the bar there; once the listener is set, this
        // setProgress also calls onProgressChanged.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        setProgress(volume);
        MyLogger.getInstance().debugLog(10, "VolumeSeekBar getVolume(): volume = " + volume);
        return volume;
    }

    //現在の音量指定
    public void setVolume(int volume) {
        this.volume = volume;
        // Flags 0 change the volume with no system volume UI and no sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.volume, 0);
        MyLogger.getInstance().debugLog(10, "VolumeSeekBar setVolume(): volume = " + this.volume);
    }

    /**
     * Set by the caller to switch between writing the volume from the bar and following outside
     * volume changes.
     */
    public void setTouchSeek(boolean isTouchSeek) {
        this.isTouchSeek = isTouchSeek;
    }
    //初期設定
    private void init()
    {
        // The listener is set last, so the first setProgress in getVolume does not call setVolume.
        audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        getMaxVolume();
        getVolume();
        setOnSeekBarChangeListener(this);
    }

    /**
     * Re-reads the volume in case it changed while detached, then listens for volume-change
     * broadcasts until onDetachedFromWindow unregisters them.
     */
    @Override
    public void onAttachedToWindow() {
        //ボリューム更新
        super.onAttachedToWindow();
        //現在の音量取得
        getVolume();
        //ボリューム変更リシーバー設定
        getContext().registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //ボリューム変更リシーバー削除
        getContext().unregisterReceiver(volumeReceiver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so programmatic progress changes also write the volume while
        // isTouchSeek is true.
        if (isTouchSeek) {
            setVolume(progress);
        }

        MyLogger.getInstance().debugLog(10, "VolumeSeekBar onProgressChanged: progress = " + progress + ", isTouchSeek = " + isTouchSeek);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // ボリューム変更リシーバー
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While isTouchSeek is true the bar drives the volume, so broadcasts do not move it.
            if (!isTouchSeek) {
                getVolume();
            }
            MyLogger.getInstance().debugLog(10, "VolumeSeekBar BroadcastReceiver onReceive(): isTouchSeek = " + isTouchSeek);
        }
    };
}
