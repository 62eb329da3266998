/*
 * Drives the main screen for a connected device. On each resume it reads the shared DeviceModel
 * state and subscribes to the codec, battery, noise-cancelling and option-codec values, then
 * redraws the matching icons and text. Taps write the next noise-cancelling mode or codec list
 * back through DeviceModel, or step the system music volume. All subscriptions live in one
 * CompositeDisposable that onResume fills through refresh and onPause clears, so those two
 * callbacks must stay paired. The entry animation runs once per instance after the first refresh,
 * because it measures the model image that refresh sets. onCreate also starts an app update check
 * and registers GPS and Bluetooth power-off listeners that send the user to
 * CheckPermissionActivity.
 */
package com.zennolor.audioconnect.gaia.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.zennolor.audioconnect.MyApplication
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.data.Constants
import com.zennolor.audioconnect.data.DataStore
import com.zennolor.audioconnect.gaia.data.A2DPOptionCodecs
import com.zennolor.audioconnect.gaia.data.CodecInfo
import com.zennolor.audioconnect.gaia.data.ConnectionMode
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.ModelColor
import com.zennolor.audioconnect.gaia.data.ModelId
import com.zennolor.audioconnect.gaia.data.NoiseCancelling
import com.zennolor.audioconnect.gaia.data.SourceDeviceInfo
import com.zennolor.audioconnect.gaia.service.DisconnectBlockIntentService
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import com.zennolor.audioconnect.manager.DeviceManager
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver
import com.zennolor.audioconnect.receiver.LocationStateReceiver
import com.zennolor.audioconnect.ui.manager.ViewState
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity
import com.zennolor.audioconnect.util.AppUpdateCheck
import com.zennolor.audioconnect.util.MyLogger

import io.reactivex.disposables.CompositeDisposable

/**
 * Lifecycle order matters here: onCreate registers the power listeners and captures the address,
 * onStart calls the application lifecycle handler, and onResume refreshes, runs the exit checks
 * and animates.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds every subscription made in refresh. clear() in onPause disposes them but, unlike
     * dispose(), leaves the container usable, so the next onResume can add new ones to it.
     */
    private var disposables = CompositeDisposable()
    /**
     * Set after the first enterAnimation, so later resumes of the same instance skip it. Because
     * it is an instance field, a recreated activity animates again.
     */
    private var animated = false
    /**
     * Snapshot of the device address taken in onCreate. Each onResume passes this value, not the
     * live one, to exitWhenConnectionInvalid.
     */
    private var connectingAddress = ""
    /**
     * The listener objects are kept in fields as well as handed to the receivers' static setters.
     */
    private var gpsPowerListener: LocationStateReceiver.GPSPowerListener? = null
    private var btPowerListener: BluetoothStateReceiver.BluetoothPowerListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gaia_main)

        appVersionCheck()

        //GPS Off通知
        setGPSOffListener()

        //Bluetooth Off通知
        setBluetoothPowerListener()

        // Captured once here; later changes to DeviceModel's address do not update this field.
        connectingAddress = DeviceModel.staticInfo.deviceAddress.value
        // Records this screen as the current view state through DataStore on every creation,
        // including each time the activity is recreated.
        DataStore(
            applicationContext
        ).setViewState(ViewState.ViewStateEnum.STATE_CONNECT_DEVICE)
    }

    override fun onResume() {
        super.onResume()

        // refresh runs before the exit checks and the animation, so the subscriptions and the
        // model image exist before either. enterAnimation reads the width of the model drawable
        // that updateModelImage has just set.
        refresh()
        // The exit check is given the same disposables, so any subscription it adds to them is
        // also cleared in onPause.
        TransitionHelper.exitWhenDisconnected(this, this.disposables)
        TransitionHelper.exitWhenConnectionInvalid(this, connectingAddress)

        // Only the first resume of this instance animates. The flag is set right after the
        // animation starts, not when it ends.
        if (!animated) {
            enterAnimation()
            animated = true
        }

    }

    override fun onPause() {
        super.onPause()

        // handle observe disposables.
        disposables.clear()
    }

    override fun onStart() {
        super.onStart()
        // The application-wide lifecycle handler is called on every start, ahead of the refresh in
        // onResume.
        myApp.myLifecycleHandler.moveToCalledActivityOnBackground()
    }

    /**
     * Rebinds the whole screen from DeviceModel. It sets the model image and nickname once from
     * the current values, then attaches observers for the live values. Because it runs on each
     * resume, the click listeners are simply replaced, and the observers are added again after
     * onPause cleared the previous ones.
     */
    private fun refresh() {
        val modelId = DeviceModel.staticInfo.modelId.value
        // The configuration color is only logged. The image below uses getModelColor, which reads
        // the color saved per device address in DataStore.
        val modelColor = DeviceModel.configuration.modelColor.value
        MyLogger.getInstance().debugLog(
            10,
            TAG + ".kt onResume: DeviceModel.staticInfo.modelId.value was " + modelId
        )
        MyLogger.getInstance().debugLog(
            10,
            TAG + ".kt onResume: DeviceModel.configuration.modelColor was " + modelColor
        )
        updateModelImage(modelId, getModelColor())

        findViewById<ImageButton>(R.id.buttonSettings).setOnClickListener {
            TransitionHelper.showSettingsActivity(this)
        }

        val textViewNickName = findViewById<TextView>(R.id.textViewNickName)
        // With no identity, the null-safe chain yields null, which TextView shows as empty text.
        textViewNickName?.text = DeviceIdentity.identity?.nickName

        // The stream codec is observed twice: here for the codec icon, and again below for the
        // connection-mode button.
        DeviceModel.dynamicInfo.streamCodecInfo.firstCheckObserve(disposables) {
            updateStreamCodec(it)
        }

        DeviceModel.dynamicInfo.batteryRemaining.firstCheckObserve(disposables) {
            updateBattery(it)
        }

        // The icon is redrawn only from this observer. changeNoiseCancellingMode writes the new
        // mode but does not touch the image itself.
        DeviceModel.configuration.noiseCancellingMode.firstCheckObserve(disposables) {
            updateNoiseCancellingImage(it)
        }

        findViewById<ImageView>(R.id.imageViewNoiseCancelling).setOnClickListener {
            changeNoiseCancellingMode()
        }

        // Either input to the connection-mode button can change. Each observer passes its new
        // value, and the one-argument overloads fetch the other input from DeviceModel's current
        // value, so each redraw combines the new value with the latest stored one.
        DeviceModel.configuration.optionCodec.firstCheckObserve(disposables) {
            updateConnectionMode(it)
        }
        DeviceModel.dynamicInfo.streamCodecInfo.firstCheckObserve(disposables) {
            updateConnectionMode(it)
        }

        findViewById<ImageView>(R.id.imageViewConnectionMode).setOnClickListener {
            changeConnectionMode()
        }

        // Each press moves STREAM_MUSIC by one step; changeVolume does the clamping.
        findViewById<Button>(R.id.buttonDecrease).setOnClickListener { changeVolume(-1) }

        findViewById<Button>(R.id.buttonIncrease).setOnClickListener { changeVolume(1) }
    }

    /**
     * Maps the stored preference to T_BROWN or K_BLACK, for example an address saved with BLACK
     * gives K_BLACK. It returns UNSET when no address is known or when the stored color is neither
     * BROWN nor BLACK.
     */
    private fun getModelColor(): ModelColor {
        // 現在接続中のデバイスアドレス
        val deviceAddress: String = DeviceModel.staticInfo.deviceAddress.value

        MyLogger.getInstance().debugLog(
            10,
            TAG + ".kt getModelColor: deviceAddress was " + deviceAddress
        )

        val dataStore = DataStore(this)

        var modelColor: ModelColor = ModelColor.UNSET

        // The lookup only runs for a non-empty address; an empty one falls through to UNSET.
        if (0 != deviceAddress.length) {
            when (dataStore.getColor(deviceAddress)) {
                Constants.DeviceColor.BROWN -> modelColor = ModelColor.T_BROWN
                Constants.DeviceColor.BLACK -> modelColor = ModelColor.K_BLACK
                else -> {}
            }
        } else {
            MyLogger.getInstance().debugLog(
                10,
                TAG + ".kt getModelColor: DeviceModel.staticInfo.deviceAddress.value was empty, so could not get modelColor from preference."
            )
        }

        MyLogger.getInstance()
            .debugLog(10, TAG + ".kt getModelColor: return was " + modelColor)

        return modelColor
    }

    /**
     * A drawable is picked only for the two RP_HD610N ids combined with T_BROWN or K_BLACK. Any
     * other id, or an UNSET color, leaves id null, so the image already in the view stays
     * unchanged.
     */
    private fun updateModelImage(modelId: ModelId, modelColor: ModelColor) {
        @DrawableRes var id: Int? = null
        when (modelId) {
            ModelId.RP_HD610N_F, ModelId.RP_HD610N_J -> {
                when (modelColor) {
                    ModelColor.T_BROWN -> id = R.drawable.back_hd610n_t
                    ModelColor.K_BLACK -> id = R.drawable.back_hd610n_k
                    else -> {}
                }
            }
            else -> {
                // TODO:エラー処理
            }
        }

        id?.let {
            findViewById<ImageView>(R.id.imageViewModelGraphics)?.setImageResource(it)
        }
    }

    /**
     * Starts from the off drawable, so OFF and any unlisted mode both show the off image. MODE_A,
     * MODE_B and MODE_C show the high, mid and low images.
     */
    private fun updateNoiseCancellingImage(mode: NoiseCancelling) {
        @DrawableRes var id = R.drawable.button_noisecancelling_off
        when (mode) {
            NoiseCancelling.MODE_A -> id = R.drawable.button_noisecancelling_high
            NoiseCancelling.MODE_B -> id = R.drawable.button_noisecancelling_mid
            NoiseCancelling.MODE_C -> id = R.drawable.button_noisecancelling_low
            else -> {
                // TODO:エラー処理
            }
        }
        findViewById<ImageView>(R.id.imageViewNoiseCancelling)?.setImageResource(id)
    }

    /**
     * Steps the mode one position per tap: OFF to A, A to B, B to C, and C back to OFF. Any other
     * current value restarts at MODE_A. Only the device setting is written here; the icon follows
     * when the observer in refresh sees the new value.
     */
    private fun changeNoiseCancellingMode() {
        // 現在のノイキャンの設定値を取得
        val noiseCancellingMode =
            DeviceModel.configuration.noiseCancellingMode.value

        // 次回のノイキャンの設定値を計算します
        val nextNoiseCancellingMode = when (noiseCancellingMode) {
            NoiseCancelling.OFF -> NoiseCancelling.MODE_A
            NoiseCancelling.MODE_A -> NoiseCancelling.MODE_B
            NoiseCancelling.MODE_B -> NoiseCancelling.MODE_C
            NoiseCancelling.MODE_C -> NoiseCancelling.OFF
            else -> NoiseCancelling.MODE_A
        }

        DeviceModel.setNoiseCancellingMode(nextNoiseCancellingMode)
    }

    /**
     * The button is disabled only when the stream codec is SBC while the option codecs select
     * SOUND_QUALITY. SBC with SOUND_QUALITY gives the sound_dis image, disabled. AAC with
     * SOUND_QUALITY gives the sound image, enabled. SBC with CONNECTIVITY gives the stability
     * image, enabled. Any mode other than SOUND_QUALITY shows one of the stability images.
     */
    private fun updateConnectionMode(
        codec: CodecInfo,
        option: List<A2DPOptionCodecs>
    ) {
        val codecMode = ConnectionMode.getCodecMode(option)
        val enabled = !(
                codec.type == CodecInfo.CodecType.CODEC_TYPE_SBC
                    && codecMode == ConnectionMode.SOUND_QUALITY
                )
        // This is the same classification as codecMode above, recomputed from the same list.
        val id = if (ConnectionMode.getCodecMode(option) == ConnectionMode.SOUND_QUALITY) {
            if (enabled) R.drawable.button_connectmode_sound else R.drawable.button_connectmode_sound_dis
        } else {
            if (enabled) R.drawable.button_connectmode_stability else R.drawable.button_connectmode_stability_dis
        }
        // A disabled view does not perform clicks, so changeConnectionMode cannot be reached while
        // the button shows a dis image.
        findViewById<ImageView>(R.id.imageViewConnectionMode)?.let {
            it.setImageResource(id)
            it.isEnabled = enabled
        }
    }

    private fun updateConnectionMode(codec: CodecInfo) {
        updateConnectionMode(
            codec,
            DeviceModel.configuration.optionCodec.value
        )
    }

    private fun updateConnectionMode(options: List<A2DPOptionCodecs>) {
        updateConnectionMode(
            DeviceModel.dynamicInfo.streamCodecInfo.value,
            options
        )
    }

    /**
     * Toggles between the two codec-priority lists: SOUND_QUALITY goes to priorityConnectivity,
     * and CONNECTIVITY goes to prioritySoundQuality. Any other mode returns before the snackbar,
     * the service call or the write. DeviceModel.setConnectionMode is set first, so it is also
     * true on that early-return path.
     */
    private fun changeConnectionMode() {
        DeviceModel.setConnectionMode = true

        val optionCodec = DeviceModel.configuration.optionCodec.value

        // 現在の接続モードを取得します
        val currentConnectionMode = ConnectionMode.getCodecMode(optionCodec)

        val nextOptionCodec: List<A2DPOptionCodecs>

        when (currentConnectionMode) {
            // 音質重視モードの場合は繋がりやすさ重視に遷移
            ConnectionMode.SOUND_QUALITY -> {
                nextOptionCodec = A2DPOptionCodecs.priorityConnectivity
            }

            // 繋がりやすさ重視モードの場合は音質重視に遷移
            ConnectionMode.CONNECTIVITY -> {
                nextOptionCodec = A2DPOptionCodecs.prioritySoundQuality
            }

            else -> return
        }

        // The snackbar is anchored to the content root and given the colorAccent background before
        // show() is called.
        Snackbar.make(
            findViewById(android.R.id.content),
            R.string.message_setting_connection_mode,
            Snackbar.LENGTH_LONG
        ).apply {
            this.view.setBackgroundColor(ContextCompat.getColor(this@MainActivity,
                R.color.colorAccent))
            this.show()
        }

        // The disconnection block is requested from the service before the new codec list is
        // written to the device.
        DisconnectBlockIntentService.startActionSetBlockDisconnection(applicationContext)

        DeviceModel.setA2DPOptionCodecs(nextOptionCodec)
    }

    /**
     * An INVALID stream codec falls back to the type in SourceDeviceInfo.codecInfo. For example,
     * INVALID with a source of AAC shows icon_codec_aac. A known type shows its icon and returns;
     * an unknown type clears the icon.
     */
    private fun updateStreamCodec(codec: CodecInfo) {
        val type =
            if (codec.type == CodecInfo.CodecType.CODEC_TYPE_INVALID) SourceDeviceInfo.codecInfo.value.type else codec.type

        val id = when (type) {
            CodecInfo.CodecType.CODEC_TYPE_SBC -> R.drawable.icon_codec_sbc
            CodecInfo.CodecType.CODEC_TYPE_AAC -> R.drawable.icon_codec_aac
            CodecInfo.CodecType.CODEC_TYPE_APTX -> R.drawable.icon_codec_aptx
            CodecInfo.CodecType.CODEC_TYPE_APTX_HD -> R.drawable.icon_codec_aptxhd
            CodecInfo.CodecType.CODEC_TYPE_LDAC -> R.drawable.icon_codec_ldac
            // 想定外のコーデック
            else -> null
        }

        if (id != null) {
            findViewById<ImageView>(R.id.imageViewCodec)?.let {
                it.setImageResource(id)
                // Returns from updateStreamCodec itself, not just from the lambda, so the clearing
                // line below runs only when id is null or the view is missing.
                return
            }
        }
        findViewById<ImageView>(R.id.imageViewCodec)?.setImageDrawable(null)
    }

    /**
     * The same level drives both views: 80 refreshes the pie chart with 80.0f and shows the text
     * "80". No range check is done here.
     */
    private fun updateBattery(level: Int) {
        findViewById<BatteryPieChart>(R.id.batteryPieChart).refresh(level.toFloat())
        findViewById<TextView>(R.id.textViewBatteryValue)
            .text = level.toString()
    }

    /**
     * Clamps the new volume to the range 0 to the STREAM_MUSIC maximum. With a maximum of 15: 15 +
     * 1 = 16 becomes 15, 0 - 1 = -1 becomes 0, and 7 + 1 = 8 stays 8. Flags 0 asks AudioManager to
     * show no volume UI and play no sound.
     */
    private fun changeVolume(diffValue: Int) {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val curValue = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxValue = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The upper clamp is applied first, then the lower one. With a step of plus or minus one,
        // at most one of them changes the value.
        val newValue = (curValue + diffValue).let { if (it > maxValue) maxValue else it }
            .let { if (it < 0) 0 else it }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, newValue, 0)
    }

    /**
     * Runs three groups of animators. Group one holds each view at its start pose for 500 ms by
     * animating from a value to that same value, which covers the 500 ms startDelay of group two.
     * Group two then moves the views to their resting pose over about 2 s. The nickname, codec
     * icon and settings button stay hidden for 1500 ms and are then faded or scaled in over 1000
     * ms. Timeline: battery items settle at 2500 ms, noise cancelling at 2600 ms, connection mode
     * at 2700 ms, and the logo and settings items at 2500 ms.
     */
    private fun enterAnimation() {
        // 構成ビューのアニメーション
        val spaceViewList = ArrayList<Animator>()

        run {
            // 右下に端末とUIがセットされている状態
            val animatorViewGroupBatteryTranslationX =
                ObjectAnimator.ofFloat(
                    findViewById(R.id.viewGroupBattery),
                    "translationX",
                    800.toFloat(),
                    800.toFloat()
                )
            animatorViewGroupBatteryTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorViewGroupBatteryTranslationX)

            val animatorTextViewBatteryTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.textViewBattery),
                "translationX",
                800.toFloat(),
                800.toFloat()
            )
            animatorTextViewBatteryTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorTextViewBatteryTranslationX)

            val animatorImageViewNoiseCancellingTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewNoiseCancelling),
                "translationX",
                800.toFloat(),
                800.toFloat()
            )
            animatorImageViewNoiseCancellingTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorImageViewNoiseCancellingTranslationX)

            val animatorTextViewNoiseCancellingTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.textViewNoiseCancelling),
                "translationX",
                800.toFloat(),
                800.toFloat()
            )
            animatorTextViewNoiseCancellingTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorTextViewNoiseCancellingTranslationX)

            val animatorImageViewConnectionModeTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewConnectionMode),
                "translationX",
                800.toFloat(),
                800.toFloat()
            )
            animatorImageViewConnectionModeTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorImageViewConnectionModeTranslationX)

            val animatorTextViewConnectionModeTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.textViewConnectionMode),
                "translationX",
                800.toFloat(),
                800.toFloat()
            )
            animatorTextViewConnectionModeTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorTextViewConnectionModeTranslationX)

            val animatorImageViewBackWaveTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewBackWave),
                "translationX",
                800.toFloat(),
                800.toFloat()
            )
            animatorImageViewBackWaveTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorImageViewBackWaveTranslationX)

            val animatorImageViewBackLightTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewBackLight),
                "translationX",
                0.toFloat(),
                0.toFloat()
            )
            animatorImageViewBackLightTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorImageViewBackLightTranslationX)

            val animatorImageViewBackLightTranslationY = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewBackLight),
                "translationY",
                0.toFloat(),
                0.toFloat()
            )
            animatorImageViewBackLightTranslationY.duration = (500).toLong()
            spaceViewList.add(animatorImageViewBackLightTranslationY)

            // The model graphics are held raised by 100 and scaled to 0.7, the back light at its
            // origin and the volume bar lowered by 100. These are the exact start values group two
            // animates from, so nothing jumps when it begins.
            val animatorImageViewModelGraphicsTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewModelGraphics),
                "translationX",
                0.toFloat(),
                0.toFloat()
            )
            animatorImageViewModelGraphicsTranslationX.duration = (500).toLong()
            spaceViewList.add(animatorImageViewModelGraphicsTranslationX)

            val animatorImageViewModelGraphicsTranslationY = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewModelGraphics),
                "translationY",
                -100.toFloat(),
                -100.toFloat()
            )
            animatorImageViewModelGraphicsTranslationY.duration = (500).toLong()
            spaceViewList.add(animatorImageViewModelGraphicsTranslationY)

            val animatorImageViewModelGraphicsScaleX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewModelGraphics),
                "scaleX",
                0.7.toFloat(),
                0.7.toFloat()
            )
            animatorImageViewModelGraphicsScaleX.duration = (500).toLong()
            spaceViewList.add(animatorImageViewModelGraphicsScaleX)

            val animatorImageViewModelGraphicsScaleY = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewModelGraphics),
                "scaleY",
                0.7.toFloat(),
                0.7.toFloat()
            )
            animatorImageViewModelGraphicsScaleY.duration = (500).toLong()
            spaceViewList.add(animatorImageViewModelGraphicsScaleY)

            val animatorImageViewVolumeTranslationY = ObjectAnimator.ofFloat(
                findViewById(R.id.viewGroupVolumeBar),
                "translationY",
                100.toFloat(),
                100.toFloat()
            )
            animatorImageViewVolumeTranslationY.duration = (500).toLong()
            spaceViewList.add(animatorImageViewVolumeTranslationY)
        }

        val spaceViewAnimatorList = ArrayList<Animator>()
        spaceViewAnimatorList.apply {
            // Half the intrinsic width of the model drawable, which refresh has already set. For
            // example, a 600 px wide drawable gives 300, so the model image and back light end at
            // translationX -400.
            val offsetX = findViewById<ImageView>(R.id.imageViewModelGraphics).drawable.intrinsicWidth / 2
            val animationDuration = 2000
            val animationOffset = 100
            val animatorViewGroupBatteryTranslationX =
                ObjectAnimator.ofFloat(
                    findViewById(R.id.viewGroupBattery),
                    "translationX",
                    800.toFloat(),
                    0.toFloat()
                )
            animatorViewGroupBatteryTranslationX.duration = (animationDuration).toLong()
            add(animatorViewGroupBatteryTranslationX)

            val animatorTextViewBatteryTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.textViewBattery),
                "translationX",
                800.toFloat(),
                0.toFloat()
            )
            animatorTextViewBatteryTranslationX.duration = (animationDuration).toLong()
            add(animatorTextViewBatteryTranslationX)

            val animatorImageViewNoiseCancellingTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewNoiseCancelling),
                "translationX",
                800.toFloat(),
                0.toFloat()
            )
            // Int plus Long widens to Long: 2000 + 100 = 2100 ms, so noise cancelling lands after
            // the battery items.
            animatorImageViewNoiseCancellingTranslationX.duration =
                animationDuration + animationOffset.toLong()
            add(animatorImageViewNoiseCancellingTranslationX)

            val animatorTextViewNoiseCancellingTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.textViewNoiseCancelling),
                "translationX",
                800.toFloat(),
                0.toFloat()
            )
            animatorTextViewNoiseCancellingTranslationX.duration =
                animationDuration + animationOffset.toLong()
            add(animatorTextViewNoiseCancellingTranslationX)

            val animatorImageViewConnectionModeTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewConnectionMode),
                "translationX",
                800.toFloat(),
                0.toFloat()
            )
            // Multiplication binds first: 100 * 2L = 200, and 2000 + 200 = 2200 ms, making these
            // the last side controls to land.
            animatorImageViewConnectionModeTranslationX.duration =
                animationDuration + animationOffset * 2.toLong()
            add(animatorImageViewConnectionModeTranslationX)

            val animatorTextViewConnectionModeTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.textViewConnectionMode),
                "translationX",
                800.toFloat(),
                0.toFloat()
            )
            animatorTextViewConnectionModeTranslationX.duration =
                animationDuration + animationOffset * 2.toLong()
            add(animatorTextViewConnectionModeTranslationX)

            val animatorImageViewBackWaveTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewBackWave),
                "translationX",
                800.toFloat(),
                0.toFloat()
            )
            animatorImageViewBackWaveTranslationX.duration = (animationDuration).toLong()
            add(animatorImageViewBackWaveTranslationX)

            // The back light and model image move left together by offsetX + 100. Meanwhile the
            // back light drops 100, and the model rises from -100 back to 0 and grows from 0.7 to
            // 1.0.
            val animatorImageViewBackLightTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewBackLight),
                "translationX",
                0.toFloat(),
                (-offsetX - 100).toFloat()
            )
            animatorImageViewBackLightTranslationX.duration = (animationDuration).toLong()
            add(animatorImageViewBackLightTranslationX)

            val animatorImageViewBackLightTranslationY = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewBackLight),
                "translationY",
                0.toFloat(),
                100.toFloat()
            )
            animatorImageViewBackLightTranslationY.duration = (animationDuration).toLong()
            add(animatorImageViewBackLightTranslationY)

            val animatorImageViewModelGraphicsTranslationX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewModelGraphics),
                "translationX",
                0.toFloat(),
                (-offsetX - 100).toFloat()
            )
            animatorImageViewModelGraphicsTranslationX.duration = (animationDuration).toLong()
            add(animatorImageViewModelGraphicsTranslationX)

            val animatorImageViewModelGraphicsTranslationY = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewModelGraphics),
                "translationY",
                -100.toFloat(),
                0.toFloat()
            )
            animatorImageViewModelGraphicsTranslationY.duration = (animationDuration).toLong()
            add(animatorImageViewModelGraphicsTranslationY)

            val animatorImageViewModelGraphicsScaleX = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewModelGraphics),
                "scaleX",
                0.7.toFloat(),
                1.0.toFloat()
            )
            animatorImageViewModelGraphicsScaleX.duration = (animationDuration).toLong()
            add(animatorImageViewModelGraphicsScaleX)

            val animatorImageViewModelGraphicsScaleY = ObjectAnimator.ofFloat(
                findViewById(R.id.imageViewModelGraphics),
                "scaleY",
                0.7.toFloat(),
                1.0.toFloat()
            )
            animatorImageViewModelGraphicsScaleY.duration = (animationDuration).toLong()
            add(animatorImageViewModelGraphicsScaleY)

            val animatorImageViewVolumeTranslationY = ObjectAnimator.ofFloat(
                findViewById(R.id.viewGroupVolumeBar),
                "translationY",
                100.toFloat(),
                0.toFloat()
            )
            animatorImageViewVolumeTranslationY.duration = (animationDuration).toLong()
            add(animatorImageViewVolumeTranslationY)
        }


        // ロゴx2, Settingsボタンのアニメーション
        val elementsAnimationDuration: Long = 2000L / 2
        val elementsAnimationDelay: Long = elementsAnimationDuration + 500

        // Holds alpha 0 and scale 0 for the whole 1500 ms delay, so these elements stay invisible
        // until list two starts.
        val logoAndSettingsAnimatorList1 = ArrayList<Animator>()
        run {
            val animator =
                ObjectAnimator.ofFloat(findViewById(R.id.textViewNickName), "alpha", 0f, 0f)
            animator.duration = elementsAnimationDelay
            logoAndSettingsAnimatorList1.add(animator)
        }

        run {
            val animator =
                ObjectAnimator.ofFloat(findViewById(R.id.imageViewCodec), "alpha", 0f, 0f)
            animator.duration = elementsAnimationDelay
            logoAndSettingsAnimatorList1.add(animator)
        }

        run {
            val animator = ObjectAnimator.ofFloat(findViewById(R.id.buttonSettings), "scaleX", 0f, 0f)
            animator.duration = elementsAnimationDelay
            logoAndSettingsAnimatorList1.add(animator)
        }

        run {
            val animator = ObjectAnimator.ofFloat(findViewById(R.id.buttonSettings), "scaleY", 0f, 0f)
            animator.duration = elementsAnimationDelay
            logoAndSettingsAnimatorList1.add(animator)
        }

        val logoAndSettingsAnimatorList2 = ArrayList<Animator>()

        run {
            val animator =
                ObjectAnimator.ofFloat(findViewById(R.id.textViewNickName), "alpha", 0f, 1f)
            animator.duration = elementsAnimationDuration
            logoAndSettingsAnimatorList2.add(animator)
        }

        run {
            val animator =
                ObjectAnimator.ofFloat(findViewById(R.id.imageViewCodec), "alpha", 0f, 1f)
            animator.duration = elementsAnimationDuration
            logoAndSettingsAnimatorList2.add(animator)
        }

        run {
            val animator = ObjectAnimator.ofFloat(findViewById(R.id.buttonSettings), "scaleX", 0f, 1f)
            animator.duration = elementsAnimationDuration
            logoAndSettingsAnimatorList2.add(animator)
        }

        run {
            val animator = ObjectAnimator.ofFloat(findViewById(R.id.buttonSettings), "scaleY", 0f, 1f)
            animator.duration = elementsAnimationDuration
            logoAndSettingsAnimatorList2.add(animator)
        }

        // アニメーション
        AnimatorSet().run {
            // All four sets are started back to back; only their startDelay values order them.
            // Group one and list one start at 0, group two at 500 ms and list two at 1500 ms.
            this.playTogether(spaceViewList)
            this.start()
        }

        AnimatorSet().run {
            this.playTogether(spaceViewAnimatorList)
            this.startDelay = 500L
            this.start()
        }

        AnimatorSet().run {
            this.playTogether(logoAndSettingsAnimatorList1)
            this.start()
        }

        AnimatorSet().apply {
            playTogether(logoAndSettingsAnimatorList2)
            startDelay = elementsAnimationDelay
            start()
        }

    }



    /**
     * If todayAlreadyAccessed returns true and a latest version string was saved, that stored
     * value is checked without a fetch. Otherwise, including when the stored string is empty, the
     * check runs against the URL from Constants.getAppXmlUrl.
     */
    private fun appVersionCheck() {
        val updateCheck = AppUpdateCheck(this, false)
        val today = DeviceManager.getInstance().todayAlreadyAccessed(null, false)

        if (today) {
            // update check using last version action
            val lastVersionCode = DataStore(MyApplication.getAppContext())
                .getAppLatestVersion()
            if (0 != lastVersionCode.length) {
                updateCheck.versionCheck(lastVersionCode, true)
                return
            }
        }
        val url = Constants.getAppXmlUrl(true)
        updateCheck.execute(url)
    }

    /**
     * Only power-off acts. It starts CheckPermissionActivity with CLEAR_TASK and NEW_TASK, which
     * removes this activity and the rest of its task and makes the permission screen the new task
     * root. The launch goes through the lifecycle handler's startActivityOnAsync; power-on does
     * nothing.
     */
    private fun setGPSOffListener() {
        gpsPowerListener = object : LocationStateReceiver.GPSPowerListener {
            override fun GPSPowerOn() {
            }

            override fun GPSPowerOff() {
                val intent = Intent(
                    this@MainActivity,
                    CheckPermissionActivity::class.java
                )
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                myApp.myLifecycleHandler.startActivityOnAsync(
                    intent,
                    this@MainActivity
                )
            }
        }
        LocationStateReceiver.setGPSPowerListener(gpsPowerListener)
    }

    /**
     * Same redirect to CheckPermissionActivity as the GPS listener, triggered when Bluetooth turns
     * off.
     */
    private fun setBluetoothPowerListener() {
        btPowerListener = object : BluetoothStateReceiver.BluetoothPowerListener {
            override fun btPowerOn() {}
            override fun btPowerOff() {
                val intent = Intent(
                    this@MainActivity,
                    CheckPermissionActivity::class.java
                )
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                myApp.myLifecycleHandler.startActivityOnAsync(intent, this@MainActivity)
            }
        }
        BluetoothStateReceiver.setBtPowerListener(btPowerListener)
    }

    /**
     * Initialized while the activity object is constructed, before any lifecycle callback, even
     * though it is declared last. The application context is cast to MyApplication to reach
     * myLifecycleHandler, which onStart and both power listeners use.
     */
    private val myApp: MyApplication = MyApplication.getAppContext() as MyApplication

    companion object {
        private const val TAG = "MainActivity"

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }
    }
}
