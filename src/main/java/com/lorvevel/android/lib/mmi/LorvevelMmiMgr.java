/*
 * Runs device requests one at a time. Each public request method wraps its arguments in a stage
 * object, appends it to mStagesQueue and calls startPollStagetQueue, which starts the head stage
 * only when no stage is current. Packets from LorvevelLink reach handleRespOrInd, which first
 * handles audio path indications and TWS link reports, then lets the current stage consume a
 * matching response and starts the next stage; OnRespTimeout advances the queue the same way
 * without a response. mStagesQueue is also the lock for every read and write of mCurrentStage, so
 * starting, finishing and replacing stages never interleave. Results go through the notify methods
 * to every OnLorvevelMmiClientAppListener in mAppLayerListeners, while a few typed link callbacks
 * forward straight to those listeners without touching the queue.
 */
package com.lorvevel.android.lib.mmi;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.SendCmd.stage.StageFindMeAlarm;
import com.lorvevel.android.lib.SendCmd.stage.StageFixOutsideCtrl;
import com.lorvevel.android.lib.SendCmd.stage.StageGetA2DPCodecOption;
import com.lorvevel.android.lib.SendCmd.stage.StageGetAssistant;
import com.lorvevel.android.lib.SendCmd.stage.StageGetAutoPowerOff;
import com.lorvevel.android.lib.SendCmd.stage.StageGetCodecInfo;
import com.lorvevel.android.lib.SendCmd.stage.StageGetColor;
import com.lorvevel.android.lib.SendCmd.stage.StageGetKeyEnable;
import com.lorvevel.android.lib.SendCmd.stage.StageGetKeymap;
import com.lorvevel.android.lib.SendCmd.stage.StageGetLang;
import com.lorvevel.android.lib.SendCmd.stage.StageGetLedFlash;
import com.lorvevel.android.lib.SendCmd.stage.StageGetModelId;
import com.lorvevel.android.lib.SendCmd.stage.StageGetOutsideCtrl;
import com.lorvevel.android.lib.SendCmd.stage.StageGetOutsideToggle;
import com.lorvevel.android.lib.SendCmd.stage.StageInitKeymap;
import com.lorvevel.android.lib.SendCmd.stage.StageSetA2DPCodecOption;
import com.lorvevel.android.lib.SendCmd.stage.StageSetAssistant;
import com.lorvevel.android.lib.SendCmd.stage.StageSetAutoPowerOff;
import com.lorvevel.android.lib.SendCmd.stage.StageSetColor;
import com.lorvevel.android.lib.SendCmd.stage.StageSetKeyEnable;
import com.lorvevel.android.lib.SendCmd.stage.StageSetKeymap;
import com.lorvevel.android.lib.SendCmd.stage.StageSetLang;
import com.lorvevel.android.lib.SendCmd.stage.StageSetLedFlash;
import com.lorvevel.android.lib.SendCmd.stage.StageSetOutsideCtrl;
import com.lorvevel.android.lib.SendCmd.stage.StageSetOutsideToggle;
import com.lorvevel.android.lib.fota.stage.for153xMCE.Dst;
import com.lorvevel.android.lib.mmi.stage.ILorvevelMmiStage;
import com.lorvevel.android.lib.mmi.stage.MmiStageAncOff;
import com.lorvevel.android.lib.mmi.stage.MmiStageAncOn;
import com.lorvevel.android.lib.mmi.stage.MmiStageCheckAgentChannel;
import com.lorvevel.android.lib.mmi.stage.MmiStageFindMe;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetAncStatus;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetAudioPath;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetAvaDst;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetGameMode;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetKeyMap;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetKeyMapRelay;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetPassThruGain;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetVaIndex;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetVaIndexRelay;
import com.lorvevel.android.lib.mmi.stage.MmiStageGetVpIndex;
import com.lorvevel.android.lib.mmi.stage.MmiStageQueryFindMeState;
import com.lorvevel.android.lib.mmi.stage.MmiStageQueryVPLanguage;
import com.lorvevel.android.lib.mmi.stage.MmiStageReloadNv;
import com.lorvevel.android.lib.mmi.stage.MmiStageReloadNvRelay;
import com.lorvevel.android.lib.mmi.stage.MmiStageRoleSwitch;
import com.lorvevel.android.lib.mmi.stage.MmiStageSetAudioPath;
import com.lorvevel.android.lib.mmi.stage.MmiStageSetGameMode;
import com.lorvevel.android.lib.mmi.stage.MmiStageSetKeyMap;
import com.lorvevel.android.lib.mmi.stage.MmiStageSetKeyMapRelay;
import com.lorvevel.android.lib.mmi.stage.MmiStageSetPassThruGain;
import com.lorvevel.android.lib.mmi.stage.MmiStageSetVaIndex;
import com.lorvevel.android.lib.mmi.stage.MmiStageSetVaIndexRelay;
import com.lorvevel.android.lib.mmi.stage.MmiStageSetVpIndex;
import com.lorvevel.android.lib.mmi.stage.MmiStageTwsGetBattery;
import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.transport.PacketParser.OnLorvevelRespTimeoutListener;
import com.lorvevel.android.lib.transport.PacketParser.OnAncStatusListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceGetBatteryListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceGetKeymapListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceGetOutsideCtrlListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceInitKeymapListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRacePacketListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceSetKeymapListener;
import com.lorvevel.android.lib.transport.connection.OnLorvevelConnStateListener;
import com.lorvevel.android.lib.util.Converter;
import com.lorvevel.android.lib.util.Keymap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues MMI requests as stages and runs them one at a time over the LorvevelLink. A stage ends when
 * a matching response arrives or the response times out, and then the next queued stage starts.
 * Results go to every registered OnLorvevelMmiClientAppListener.
 */
public class LorvevelMmiMgr {
	/**
	 * Serves both as the log tag and as the key under which each callback is registered with
	 * LorvevelLink.
	 */
	private static final String TAG = "LorvevelMmiMgr";
	/**
	 * App listeners keyed by name; registering again under the same name replaces the earlier
	 * listener. Because this is a ConcurrentHashMap, a listener can be added while a notify loop
	 * is iterating, without a ConcurrentModificationException.
	 */
	private ConcurrentHashMap<String, OnLorvevelMmiClientAppListener> mAppLayerListeners;
	/**
	 * Stage waiting for its response; null means idle, and that is the condition
	 * startPollStagetQueue checks before starting the next stage. Only read or written inside
	 * synchronized (mStagesQueue) blocks.
	 */
	private ILorvevelMmiStage mCurrentStage;
	protected LorvevelLink mLorvevelLink;
	/**
	 * Pending stages in FIFO order. Request methods offer without holding the lock, which the
	 * concurrent queue allows, but taking the head and starting it always happens while
	 * synchronized on this same object.
	 */
	protected Queue<ILorvevelMmiStage> mStagesQueue = new ConcurrentLinkedQueue<ILorvevelMmiStage>();
	protected int mTotalStageCount;
	protected int mCompletedStageCount;
	/**
	 * Last peer destination taken from a 0x0D00 report or set directly; null before any report or
	 * when the last report had no entry of type 0x05.
	 */
	private Dst mAwsPeerDst;
	public interface OnStatusUiListener {
		public void OnActionCompleted(String stageName);
	}
	
	/**
	 * Wires this manager into the link before any request is queued. Packets, timeouts and
	 * connection changes drive the stage queue, and the typed outside control, battery, keymap and
	 * ANC callbacks pass parsed values on to the app listeners.
	 */
	public LorvevelMmiMgr(LorvevelLink lorvevelLink) {
		mLorvevelLink = lorvevelLink;
		mLorvevelLink.registerOnConnStateListener(TAG, mConnStateListener);
		mLorvevelLink.registerOnRacePacketListener(TAG, mOnRacePacketListener);
		mLorvevelLink.registerOnRespTimeoutListener(TAG, mRespTimeoutListener);
		
		mLorvevelLink.regsterOnGetOutsideCtrl(TAG, mGetOutsideCtrlListener);
		mLorvevelLink.registerOnGetBattery(TAG, mGetBatteryListener);
		mLorvevelLink.registerOnGetKeymap(TAG, mGetKeymapListener);
		mLorvevelLink.registerOnSetKeymap(TAG, mSetKeymapListener);
		mLorvevelLink.registerOnInitKeymap(TAG, mInitKeymapListener);
		mLorvevelLink.registerOnAncStatus(TAG, mGetAncStatusListener);
		
		
		// Starts empty; app listeners are added only through registerMmiClientAppListener.
		mAppLayerListeners = new ConcurrentHashMap<String, OnLorvevelMmiClientAppListener>();
	}
	
	/**
	 * Each notify method walks the current listener values in the map's unspecified order and
	 * calls them synchronously on the caller's thread. Stages are constructed with this manager,
	 * which gives them these public entry points for reporting results.
	 */
	public void notifyGetModelId(byte[] modelId) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetModelId(modelId);
			}
		}
	}
	
	public void notifyGetColor(byte color) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetColor(color);
			}
		}
	}
	
	public void notifySetColor(byte color) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetColor(color);
			}
		}
	}
	
	public void notifyGetLang(byte lang) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetLang(lang);
			}
		}
	}
	
	public void notifySetLang(byte lang) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetLang(lang);
			}
		}
	}
	
	public void notifyGetAutoPowerOff(byte type, byte time) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetAutoPowerOff(type, time);
			}
		}
	}
	
	public void notifySetAutoPowerOff(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetAutoPowerOff(status);
			}
		}
	}
	
	public void notifyGetAssistant(byte type) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetAssistant(type);
			}
		}
	}

	public void notifySetAssistant(byte type) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetAssistant(type);
			}
		}
	}
	
	public void notifyGetOutsideCtrl(byte status, byte feature, byte value) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetOutsideCtrl(status, feature, value);
			}
		}
	}
	
	public void notifySetOusideCtrl(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetOutsideCtrl(status);
			}
		}
	}
	
	public void notifyGetA2dpOption(byte option) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetA2DPOption(option);
			}
		}
	}
	
	public void notifySetA2dpOption(byte option) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetA2DPOption(option);
			}
		}
	}
	
	/**
	 * addr goes to every listener as the same array reference, so a change one listener makes to
	 * it is seen by the listeners called after it.
	 */
	public void notifyCodecInfo(byte codec, byte sampleRate, byte channel, byte[] addr, byte lowLat) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnCodecInfo(codec, sampleRate, channel, addr, lowLat);
			}
		}
	}
	
	public void notifyOnFindMeAlarm(byte role) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnFindMeAlarm(role);
			}
		}
	}
	
	public void notifyOnFixOutsideCtrl(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnFixOutsideCtrl(status);
			}
		}
	}
	
	public void notifyGetLedFlash(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetLedFlash(status);
			}
		}
	}
	
	public void notifySetLedFlash(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetLedFlash(status);
			}
		}
	}
	
	public void notifyGetOutsideToggle(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetOutsideToggle(status);
			}
		}
	}
	
	public void notifySetOutsideToggle(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetOutsideToggle(status);
			}
		}
	}
	
	public void notifyGetKeyEnable(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetKeyEnable(status);
			}
		}
	}
	
	public void notifySetKeyEnable(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetKeyEnable(status);
			}
		}
	}
	
	/**
	 * Reached from mGetKeymapListener with the three Keymap objects the link parsed, passed on
	 * unchanged.
	 */
	public void notifyGetKeymap(byte status, int keyId, byte outsideCtrl, byte pwrCtrl, Keymap leftKeymap, Keymap rightKeymap, Keymap singleKeymap) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnGetKeymap(status, keyId, outsideCtrl, pwrCtrl, leftKeymap, rightKeymap, singleKeymap);
			}
		}
	}
	
	public void notifySetKeymap(byte status, int keyId, byte outsideCtrl) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnSetKeymap(status, keyId, outsideCtrl);
			}
		}
	}
	
	public void notifyInitKeymap(byte status, int keyId, byte outsideCtrl) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while (iterator.hasNext()) {
			OnLorvevelMmiClientAppListener listener = iterator.next();
			if (listener != null) {
				listener.OnInitKeymap(status, keyId, outsideCtrl);
			}
		}
	}
	
	public LorvevelLink getLorvevelLink() {
		return mLorvevelLink;
	}
	
	/**
	 * put replaces any listener already stored under name. A null name or a null listener makes
	 * ConcurrentHashMap throw NullPointerException.
	 */
	public void registerMmiClientAppListener(String name, OnLorvevelMmiClientAppListener l) {
		mAppLayerListeners.put(name, l);
	}
	
	private ConcurrentHashMap<String, OnLorvevelMmiClientAppListener> getAppLayerListeners() {
		return mAppLayerListeners;
	}
	
	/**
	 * Single entry point for raw packets. The whole body runs under the queue lock, so a timeout
	 * or a new request cannot replace the current stage while it is consuming a response.
	 */
	private OnRacePacketListener mOnRacePacketListener = new OnRacePacketListener() {
		
		@Override
		public void handleRespOrInd(int raceId, byte[] body, int raceType) {
			synchronized (mStagesQueue) {
				// Audio path indications are consumed here and never reach the current stage, so
				// they cannot complete it by accident.
				if (isDeviceAudioPathNotify(raceId, body, raceType)) {
					return;
				}
				// Runs for every packet, whether or not a stage is waiting, and does not end
				// processing. A 0x0D00 packet is therefore still offered to the current stage
				// below.
				checkTwsLinkStatusChangeReport(raceId, body, raceType);
				// With no current stage, the packet has no further effect beyond the two checks
				// above.
				if (mCurrentStage != null) {
					// A mismatched packet leaves the current stage waiting; only a matching
					// response or a timeout moves the queue on.
					if (mCurrentStage.isExpectedResp(raceId, raceType, body) == false) {
						mLorvevelLink.logToFile(TAG, "not the expected race ID or Type");
						return;
					}
					mCurrentStage.handleResp(raceId, body, raceType);
					// A failed status still ends the stage and advances the queue; listeners
					// simply get no OnRespSuccess for it.
					if (mCurrentStage.isRespStatusSuccess()) {
						notifyAppListenersSuccess(mCurrentStage.getSimpleName());
					}
					// When the queue is empty this sets mCurrentStage to null, which marks the
					// manager idle so the next request starts at once.
					mCurrentStage = mStagesQueue.poll();  //stage.Start guarded by mStageQueue synchronized block
					if (mCurrentStage != null) {
						mCurrentStage.start();
					}
				}
			}
		}
	};
	
	/**
	 * Only a completed connection acts on the queue; the other states are ignored and leave any
	 * pending stage in place.
	 */
	private OnLorvevelConnStateListener mConnStateListener = new OnLorvevelConnStateListener() {
		
		@Override
		public void OnUnexpectedDisconnected() {}
		
		@Override
		public void OnDisconnected() {}
		
		@Override
		public void OnDisConnecting() {}
		
		@Override
		public void OnConnectionTimeout() {}
		
		@Override
		public void OnConnecting() {}
		
		@Override
		public void OnConnected(String profile) {
			// Restarts the stage that was current when the link went down, so its request is sent
			// again, while queued stages keep waiting behind it. If nothing was current, nothing
			// is started, even when the queue holds stages.
			synchronized (mStagesQueue) {
				if (mCurrentStage != null) {
					mCurrentStage.start();
				}
			}
		}
	};
	
	/**
	 * The typed callbacks below pass values parsed by the link straight to the app listeners; they
	 * neither check nor advance the stage queue.
	 */
	private OnRaceGetOutsideCtrlListener mGetOutsideCtrlListener = new OnRaceGetOutsideCtrlListener() {

		@Override
		public void OnGetOutsideCtrl(byte type, byte feature, byte value) {
			notifyGetOutsideCtrl(type, feature, value);
		}
	};
	
	private OnRaceGetBatteryListener mGetBatteryListener = new OnRaceGetBatteryListener() {

		@Override
		public void OnGetBattery(byte agentOrClient, byte battery) {
			notifyBattery(agentOrClient, battery);
		}
	};
	
	private OnRaceGetKeymapListener mGetKeymapListener = new OnRaceGetKeymapListener() {
		
		@Override
		public void OnGetKeymap(byte status, int keyId, byte outsideCtrl, byte pwrCtrl,
				Keymap left, Keymap right, Keymap single) {
			notifyGetKeymap(status, keyId, outsideCtrl, pwrCtrl, left, right, single);
		}
	};
	
	private OnRaceSetKeymapListener mSetKeymapListener = new OnRaceSetKeymapListener() {
		
		@Override
		public void OnSetKeymap(byte status, int keyId, byte outsideCtrl) {
			notifySetKeymap(status, keyId, outsideCtrl);
		}
	};
	
	private OnRaceInitKeymapListener mInitKeymapListener = new OnRaceInitKeymapListener() {
		
		@Override
		public void OnInitKeymap(byte status, int keyId, byte outsideCtrl) {
			notifyInitKeymap(status, keyId, outsideCtrl);
		}
	};
	
	private OnAncStatusListener mGetAncStatusListener = new OnAncStatusListener() {
		
		@Override
		public void OnGetAncStatus(byte ancStatus) {
			notifyAncStatus(ancStatus);
		}
	};
	
	/**
	 * On timeout the current stage is dropped without being called again and without notifying
	 * listeners, and the next stage starts. If the queue is empty, mCurrentStage is left null.
	 */
	private final OnLorvevelRespTimeoutListener mRespTimeoutListener = new OnLorvevelRespTimeoutListener() {
		
		@Override
		public void OnRespTimeout() {
			synchronized (mStagesQueue) {
				mCurrentStage = mStagesQueue.poll();  //stage.Start guarded by mStageQueue synchronized block
				if (mCurrentStage != null) {
					mCurrentStage.start();
				}
			}
			
		}
	};
	
	/**
	 * Receives the stage's simple name, so listeners can tell which queued request succeeded.
	 */
	private void notifyAppListenersSuccess(final String name) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.OnRespSuccess(name);
			}
		}	
	}
	
	public void notifyFindMeState(byte state) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.OnFindMeState(state);
			}
		}	
	}
	
	public void notifyBattery(byte agentOrClient, byte battery) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.OnBattery(agentOrClient, battery);
			}
		}	
	}
	
	public void notifyAncTurnOn(byte window) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.OnAncTurnOn(window);
			}
		}	
	}
	
	public void notifyPassThrough(byte status) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.OnPassThrough(status);
			}
		}	
	}

	public void notifyAncTurnOff(byte feature) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.OnAncTurnOff(feature);
			}
		}	
	}
	
	/**
	 * language holds two bytes per entry and must have an even length, since the loop reads
	 * language[i + 1]. Each pair is swapped before hex formatting, so bytes 0x09, 0x04 are
	 * formatted as {0x04, 0x09}. An empty array gives each listener an empty list.
	 */
	public void notifyQueryVpLanguage(byte[] language) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				// The list is rebuilt inside the loop, so every listener receives its own list.
				List<String> supportLangStr = new ArrayList<String>();
				for (int i = 0; i < language.length; i+=2) {
					supportLangStr.add(Converter.byte2HexStrWithoutSeperator(new byte[] {language[i + 1], language[i]}));
				}
				
				l.notifyQueryVpLanguage(supportLangStr);
			}
		}	
	}
	
	public void notifyQueryVpIndex(byte index) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifyGetVpIndex(index);
			}
		}	
	}
	
	/**
	 * Maps the raw result to a boolean: 0 gives true, and any other value, such as 1 or -1, gives
	 * false.
	 */
	public void notifySetVpIndex(byte result) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				byte OperationCompleted = 0;
				if (result == OperationCompleted) {
					l.notifySetVpIndex(true);
				} else {
					l.notifySetVpIndex(false);
			    }
			}
		}	
	}
	
	public void notifyAncStatus(byte ancStatus) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifyAncStatus(ancStatus);
			}
		}	
	}
	
	/**
	 * Called from isDeviceAudioPathNotify with body[8] of an audio path indication.
	 */
	public void notifyAudioPath(byte audioPath) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.onAudioPathChanged(audioPath );
			}
		}	
	}
	
	/**
	 * Unlike notifySetVpIndex, the raw result byte is passed on without being turned into a
	 * boolean.
	 */
	public void notifySetAudioPath(byte result) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifySetAudioPath(result);
			}
		}	
	}
	
	public void notifyGetVaIndex(byte isRelay, byte index) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifyGetVaIndex(isRelay, index);
			}
		}	
	}
	
	/**
	 * Same zero-means-success rule as notifySetVpIndex, with isRelay passed through unchanged.
	 */
	public void notifySetVaIndex(byte isRelay, byte result) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				byte OperationCompleted = 0;
				if (result == OperationCompleted) {
					l.notifySetVaIndex(isRelay, true);
				} else {
					l.notifySetVaIndex(isRelay, false);
			    }
			}
		}	
	}
	
	/**
	 * keyMap goes to every listener as the same array, so changes one listener makes are visible
	 * to the next.
	 */
	public void notifyGetKeyMapNv(final byte isRelay, final byte keyMap[]) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifyGetKeyMapNv(isRelay, keyMap);
			}
		}	
	}
	
	/**
	 * Result 0 becomes true and anything else false, as in the other set notifications.
	 */
	public void notifySetKeyMapNv(final byte isRelay, final byte result) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				byte OperationCompleted = 0;
				if (result == OperationCompleted) {
					l.notifySetKeyMapNv(isRelay, true);
				} else {
					l.notifySetKeyMapNv(isRelay, false);
			    }
			}
		}	
	}
	
	/**
	 * Uses the literal 0 for success: result 0 gives true, and 5 gives false.
	 */
	public void notifyReloadNv(final byte isRelay, final byte result) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				if (result == 0) {
					l.notifyReloadNv(isRelay, true);
				} else {
					l.notifyReloadNv(isRelay, false);
			    }
			}
		}
	}
	
	/**
	 * Every request method follows one pattern: offer a new stage, then poll. The poll starts the
	 * stage at once only if the manager is idle; otherwise it runs after the stages ahead of it
	 * finish or time out.
	 */
	public void getModelId() {
		mStagesQueue.offer(new StageGetModelId(this));
		startPollStagetQueue();
	}
	
	public void getColor() {
		mStagesQueue.offer(new StageGetColor(this));
		startPollStagetQueue();
	}
	
	public void setColor(byte color) {
		mStagesQueue.offer(new StageSetColor(this, color));
		startPollStagetQueue();
	}
	
	public void getLang() {
		mStagesQueue.offer(new StageGetLang(this));
		startPollStagetQueue();
	}
	
	public void setLang(byte lang) {
		mStagesQueue.offer(new StageSetLang(this, lang));
		startPollStagetQueue();
	}
	
	public void getAutoPwrOff() {
		mStagesQueue.offer(new StageGetAutoPowerOff(this));
		startPollStagetQueue();
	}
	
	/**
	 * Both values go into one stage, so they are sent as a single request.
	 */
	public void setAutoPwrOff(byte onOff, byte time) {
		mStagesQueue.offer(new StageSetAutoPowerOff(this, onOff, time));
		startPollStagetQueue();
	}
	
	public void getAssistant() {
		mStagesQueue.offer(new StageGetAssistant(this));
		startPollStagetQueue();
	}
	
	public void setAssistant(byte assistant) {
		mStagesQueue.offer(new StageSetAssistant(this, assistant));
		startPollStagetQueue();
	}
	
	public void getOutsideCtrl() {
		mStagesQueue.offer(new StageGetOutsideCtrl(this));
		startPollStagetQueue();
	}
	
	public void setOutsideCtrl(byte swipeUpLeft, byte swipeUpRight, byte swipeDwn) {
		mStagesQueue.offer(new StageSetOutsideCtrl(this, swipeUpLeft, swipeUpRight, swipeDwn));
		startPollStagetQueue();
	}
	
	public void getA2DP() {
		mStagesQueue.offer(new StageGetA2DPCodecOption(this));
		startPollStagetQueue();
	}
	
	public void setA2DP(byte a2dp) {
		mStagesQueue.offer(new StageSetA2DPCodecOption(this, a2dp));
		startPollStagetQueue();
	}
	
	public void getCodecInfo() {
		mStagesQueue.offer(new StageGetCodecInfo(this));
		startPollStagetQueue();
	}
	
	public void findMeAlarm() {
		mStagesQueue.offer(new StageFindMeAlarm(this));
		startPollStagetQueue();
	}
	
	public void fixOutsideCtrl() {
		mStagesQueue.offer(new StageFixOutsideCtrl(this));
		startPollStagetQueue();
	}
	
	public void setLedFlash(byte onOff) {
		mStagesQueue.offer(new StageSetLedFlash(this, onOff));
		startPollStagetQueue();
	}

	public void getLedFlash() {
		mStagesQueue.offer(new StageGetLedFlash(this));
		startPollStagetQueue();
	}
	
	public void setOutsideToggle(byte onOff) {
		mStagesQueue.offer(new StageSetOutsideToggle(this, onOff));
		startPollStagetQueue();
	}

	public void getOutsideToggle() {
		mStagesQueue.offer(new StageGetOutsideToggle(this));
		startPollStagetQueue();
	}
	
	public void setKeyEnable(byte onOff) {
		mStagesQueue.offer(new StageSetKeyEnable(this, onOff));
		startPollStagetQueue();
	}

	public void getKeyEnable() {
		mStagesQueue.offer(new StageGetKeyEnable(this));
		startPollStagetQueue();
	}
	
	/**
	 * The SendCmd stage family, used from getModelId through initKeymap, and the mmi stage family,
	 * used from getBattery on, share this one queue, so their requests never overlap.
	 */
	public void getKeymap(byte id) {
		mStagesQueue.offer(new StageGetKeymap(this, id));
		startPollStagetQueue();
	}
	
	public void setKeymap(byte id, Keymap left, Keymap right, Keymap single) {
		mStagesQueue.offer(new StageSetKeymap (this, id, left, right, single));
		startPollStagetQueue();
	}
	
	public void initKeymap(byte id) {
		mStagesQueue.offer(new StageInitKeymap (this, id));
		startPollStagetQueue();
	}
	
	/**
	 * Updates the AWS peer from a TWS link status report.
	 */
	private void checkTwsLinkStatusChangeReport(int raceID, byte[] body, int raceType) {
		// Any other race ID leaves mAwsPeerDst unchanged; a 0x0D00 report always overwrites it,
		// with null when no peer entry is present.
		if (raceID != 0x0D00) {
            return;
        }
		
		List<Dst> dstPeer = new ArrayList<Dst>();
		// destination entries (type, id) start at offset 6
		for (int i = 6; i < body.length -1; i+=2) {
			Dst temp = new Dst();
			temp.Type = body[i];
            temp.Id = body[i + 1];
			dstPeer.add(temp);
		}
		
		Dst peerDst = null;
		// The first entry of type 0x05 is taken; any later ones are ignored.
		for (Dst mDst : dstPeer) {
			if (mDst.Type == 0x05) {
				peerDst = mDst;
                break;
			}
		}
		
		// Only logs; the null is still passed to setAwsPeerDst, so listeners hear that no partner
		// exists.
		if (peerDst == null) {
			mLorvevelLink.logToFile(TAG, "partner not existing");
		}

        setAwsPeerDst(peerDst);
	}
	
	/**
	 * Handles an audio path change indication; returns true if the packet was one.
	 */
	private boolean isDeviceAudioPathNotify(int raceId, byte[] body, int raceType) {
		// All four checks must pass, cheapest first: the type, race ID 0x0900, at least 9 bytes so
		// that body[8] exists, and a short built from bytes 6 and 7 equal to 10. For example, an
		// 8-byte 0x0900 body fails the length check, returns false and goes on to the current
		// stage.
		if (raceType != RacePacket.TYPE_CMD_EXPECTS_RESPONSE) {
			return false;
		}
		if (raceId != 0x0900) {
			return false;
		}
		if (body.length < 9) {
			return false;
		}
		// body[7] is passed before body[6]; swapping the arguments changes the value compared
		// whenever the two bytes differ.
		if (Converter.BytesToShort(body[7], body[6]) != 10) {
			return false;
		}
		// Listeners get the path byte, and returning true makes handleRespOrInd stop before the
		// TWS check and stage handling.
		notifyAudioPath(body[8]);
		return true;
	}
	
	/**
	 * Public, so the peer can also be set directly. Every call notifies listeners, even when the
	 * value has not changed.
	 */
	public void setAwsPeerDst(Dst dst) {
		mAwsPeerDst = dst;
		if (mAwsPeerDst != null) {
			notifyPartnerExisting(true);
		} else {
			notifyPartnerExisting(false);
		}
	}
	
	public Dst getAwsPeerDst() {
		return mAwsPeerDst;
	}
	
	/**
	 * Stores nothing; the flag only goes out to listeners.
	 */
	public void setAgentIsRight(boolean agentIsRight) {
		notifyAgentIsRight(agentIsRight);
	}
	
	/**
	 * Drops every stage still waiting but leaves mCurrentStage in place. The stage in flight still
	 * finishes or times out, then finds the queue empty and leaves the manager idle.
	 */
	public synchronized void renewStageQueue() {
		if (mStagesQueue != null) {
			mStagesQueue.clear();
		}
	}

	/**
	 * Starts the next queued stage if no stage is currently running.
	 */
	public void startPollStagetQueue() {
		synchronized (mStagesQueue) {
			if (mCurrentStage == null) {  //need a check. Otherwise some tasks may overwrite the current task, making it
				 							//unfinished/incomplete. Like the way of a producer-consumer mechanism to guard the critical section
				mCurrentStage = mStagesQueue.poll();
				// An empty queue leaves mCurrentStage null, so the next request starts
				// immediately.
				if (mCurrentStage != null) {
					mCurrentStage.start();
				}
			}
		}
	}

    private void notifyAgentIsRight(boolean isRight) {
        Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
        while(iterator.hasNext()){
            OnLorvevelMmiClientAppListener l = iterator.next();
            if(l != null){
                l.notifyAgentIsRight(isRight);
            }
        }
    }

	/**
	 * Sends a boolean state, whereas notifyGameModeState below forwards the raw byte.
	 */
	public void notifyGameModeStatueChanged(boolean modeNow) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.OnGameModeStateChanged(modeNow);
			}
		}
	}
	
	public void notifyGameModeState(byte gameMode) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifyGameModeState(gameMode);
			}
		}	
	}
	
	/**
	 * Called on every setAwsPeerDst, so each 0x0D00 report produces exactly one call per listener.
	 */
	private void notifyPartnerExisting(final boolean existing) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifyPartnerIsExisting(existing);
			}
		}
	}
	
	public void notifyGetPassThruGain(final short gain) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifyGetPassThruGain(gain);
			}
		}
	}
	
	public void notifySetPassThruGain(final short result) {
		Iterator<OnLorvevelMmiClientAppListener> iterator = getAppLayerListeners().values().iterator();
		while(iterator.hasNext()){
			OnLorvevelMmiClientAppListener l = iterator.next();
			if(l != null){
				l.notifySetPassThruGain(result);
			}
		}
	}
	
	public void getBattery(byte src) {
		mStagesQueue.offer(new MmiStageTwsGetBattery(this, src));
		startPollStagetQueue();
	}
	
	public void queryFindMeState() {
		mStagesQueue.offer(new MmiStageQueryFindMeState(this));
		startPollStagetQueue();
	}
	
	public void findMe(byte src, byte alert, byte duration) {
		mStagesQueue.offer(new MmiStageFindMe(this, src, alert, duration));
		startPollStagetQueue();
	}
	
	/**
	 * Queues an ANC off stage ahead of the on stage. Because stages run strictly one at a time,
	 * the on request is sent only after the off stage gets its response or times out.
	 */
	public void turnAncOn(byte window) {
		mStagesQueue.offer(new MmiStageAncOff(this));
		mStagesQueue.offer(new MmiStageAncOn(this, window));
		startPollStagetQueue();
	}
	
	public void turnAncOff() {
		mStagesQueue.offer(new MmiStageAncOff(this));
		startPollStagetQueue();
	}
	
	public void doRoleSwitch() {
		mStagesQueue.offer(new MmiStageRoleSwitch(this));
		startPollStagetQueue();
	}
	
	public void checkAgentChannel() {
		mStagesQueue.offer(new MmiStageCheckAgentChannel(this));
		startPollStagetQueue();
	}
	
	public void checkPartnerExistence() {
		mStagesQueue.offer(new MmiStageGetAvaDst(this));
		startPollStagetQueue();
	}
	
	public void queryVpLanguage() {
		mStagesQueue.offer(new MmiStageQueryVPLanguage(this));
		startPollStagetQueue();
	}
	
	public void getVpIndex() {
		mStagesQueue.offer(new MmiStageGetVpIndex(this));
		startPollStagetQueue();
	}
	
	public void setVpIndex(byte language) {
		mStagesQueue.offer(new MmiStageSetVpIndex(this, language));
		startPollStagetQueue();
	}
	
	public void getAncStatus() {
		mStagesQueue.offer(new MmiStageGetAncStatus(this));
		startPollStagetQueue();
	}
	
	public void setGameModeState(boolean on) {
		mStagesQueue.offer(new MmiStageSetGameMode(this, on));
		startPollStagetQueue();
	}
	
	public void getGameModeState() {
		mStagesQueue.offer(new MmiStageGetGameMode(this));
		startPollStagetQueue();
	}
	
	public void setPassThruGain(short gain) {
		mStagesQueue.offer(new MmiStageSetPassThruGain(this, gain));
		startPollStagetQueue();
	}
	
	public void getPassThruGain() {
		mStagesQueue.offer(new MmiStageGetPassThruGain(this));
		startPollStagetQueue();
	}
	
	public void setAudioPath(byte audioPath) {
		mStagesQueue.offer(new MmiStageSetAudioPath(this, audioPath));
		startPollStagetQueue();
	}
	
	public void getAudioPath() {
		mStagesQueue.offer(new MmiStageGetAudioPath(this));
		startPollStagetQueue();
	}
	
	/**
	 * Either flag may be false. With both true the main stage runs before the relay stage; with
	 * both false nothing is queued, but the poll still starts any stage already waiting.
	 */
	public void getVaIndex(boolean getVaIndexMain, boolean getVaIndexRelay) {
		if (getVaIndexMain) {
			mStagesQueue.offer(new MmiStageGetVaIndex(this));
		}
		
		if (getVaIndexRelay) {
			mStagesQueue.offer(new MmiStageGetVaIndexRelay(this));
		}
		startPollStagetQueue();
	}
	
	/**
	 * Each chosen side gets its set stage followed by a reload stage with -3350, so with both
	 * flags the order is main set, main reload, relay set, relay reload. A timeout on a set stage
	 * does not cancel its reload, which still runs next.
	 */
	public void setVaIndex(byte language, boolean setVaIndexMain, boolean setVaIndexRelay) {
		if (setVaIndexMain) {
			mStagesQueue.offer(new MmiStageSetVaIndex(this, language));
			mStagesQueue.offer(new MmiStageReloadNv(this, (short) -3350));
		}
		
		if (setVaIndexRelay) {
			mStagesQueue.offer(new MmiStageSetVaIndexRelay(this, language));
			mStagesQueue.offer(new MmiStageReloadNvRelay(this, (short) -3350));
		}
		startPollStagetQueue();
	}
	
	/**
	 * Same flag rules as getVaIndex: the main stage comes first when both are requested, and
	 * neither flag set only polls the existing queue.
	 */
	public void getKeyMap(boolean getKeyMapForMain, boolean getKeyMapForRelay) {
		if (getKeyMapForMain) {
			mStagesQueue.offer(new MmiStageGetKeyMap(this));
		}
		
		if (getKeyMapForRelay) {
			mStagesQueue.offer(new MmiStageGetKeyMapRelay(this));
		}
		startPollStagetQueue();
	}
	
	/**
	 * Targets exactly one side: isMain picks the main pair, otherwise the relay pair, each a set
	 * stage followed by a reload stage with -3353.
	 */
	public void setKeyMap(byte[] keyMap, boolean isMain) {
		if (isMain) {
			mStagesQueue.offer(new MmiStageSetKeyMap(this, keyMap));
			mStagesQueue.offer(new MmiStageReloadNv(this, (short) -3353));
		} else {
			mStagesQueue.offer(new MmiStageSetKeyMapRelay(this, keyMap));
			mStagesQueue.offer(new MmiStageReloadNvRelay(this, (short) -3353));
		}
		startPollStagetQueue();
	}
	
	public void startRespTimer() {}


	
}
