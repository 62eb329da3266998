/*
 * Callbacks through which the MMI side hands the app what the earbuds report, mostly in get/set
 * pairs: a get callback carries the value read, and the matching set callback carries only the
 * device's status byte or a success flag. Keymaps arrive both parsed, as three Keymap contexts for
 * one earbud, and raw, as the NV key bytes.
 */
package com.lorvevel.android.lib.mmi;

import com.lorvevel.android.lib.util.Keymap;

import java.util.List;

/**
 * What LorvevelMmiMgr reports to the app. The byte flag first in the NV and VA callbacks is 0x01
 * for a relayed (partner) request and 0x00 for the agent; raceType is 91 for a response and 93 for
 * an indication.
 */
public interface OnLorvevelMmiClientAppListener {
	void OnBattery(byte agentOrClient, byte battery);
	void notifyAgentIsRight(boolean isRight);
	void notifyPartnerIsExisting(boolean isExisting);
	void OnGetModelId(byte[] model);
	void OnGetColor(byte color);
	void OnSetColor(byte status);
	void OnGetLang(byte lang);
	void OnSetLang(byte status);
	void OnGetAutoPowerOff(byte powerOff, byte time);
	void OnSetAutoPowerOff(byte status);
	void OnGetAssistant(byte assistantValue);
	void OnSetAssistant(byte status);
	void OnGetOutsideCtrl(byte mode, byte nc, byte voice);
	void OnSetOutsideCtrl(byte status);
	void OnGetA2DPOption(byte a2dpOption);
	void OnSetA2DPOption(byte status);
	/**
	 * Every codec field is one byte except the bit rate, which comes as a byte array.
	 */
	void OnCodecInfo(byte codecType, byte samplingRate, byte channelConfig, byte[] bitRate, byte frameSize);
	void OnRespSuccess(String stageName);
	void OnFindMeState(byte state);
	void OnGameModeStateChanged(boolean isEnabled);
	void OnFindMeAlarm(byte status);
	void OnFixOutsideCtrl(byte status);
	void OnGetLedFlash(byte ledFlash);
	void OnSetLedFlash(byte status);
	void OnGetOutsideToggle(byte outsideToggle);
	void OnSetOutsideToggle(byte status);
	void OnGetKeyEnable(byte keyEnable);
	void OnSetKeyEnable(byte status);
	void OnGetKeymap(byte status, int raceType, byte leftOrRight, byte actionType, Keymap musicFeatures, Keymap incomingCall, Keymap talking);
	void OnSetKeymap(byte status, int raceType, byte leftOrRight);
	void OnInitKeymap(byte status, int raceType, byte leftOrRight);
	void onAudioPathChanged(byte audioPath);
	void notifySetAudioPath(byte audioPath);
	void notifyGetVaIndex(byte isRelay, byte index);
	void notifySetVaIndex(byte isRelay, boolean isSuccess);
	void notifyGetVpIndex(byte lang);
	/**
	 * Languages arrive as a list of code strings, while notifyGetVpIndex gives the current one as
	 * a byte.
	 */
	void notifyQueryVpLanguage(List<String> vpLangCodeList);
	void notifySetVpIndex(boolean isSuccess);
	void notifyGetKeyMapNv(byte isRelay, byte[] keyMap);
	void notifySetKeyMapNv(byte isRelay, boolean isSuccess);
	void notifyReloadNv(byte isRelay, boolean isSuccess);
	/**
	 * Both gain callbacks carry the gain as a short, so a set reports the value rather than a
	 * status.
	 */
	void notifyGetPassThruGain(short gain);
	void notifySetPassThruGain(short gain);
	/**
	 * Carries the game mode as a byte, while OnGameModeStateChanged carries it as a boolean.
	 */
	void notifyGameModeState(byte enable);
	void notifyAncStatus(byte ancStatus);
	void OnPassThrough(byte status);
	void OnAncTurnOn(byte status);
	void OnAncTurnOff(byte status);
}
