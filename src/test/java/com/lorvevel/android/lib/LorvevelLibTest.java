package com.lorvevel.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.OnLorvevelMmiClientAppListener;
import com.lorvevel.android.lib.peq.LorvevelPeqMgr;
import com.lorvevel.android.lib.peq.LorvevelPeqMgr.Action;
import com.lorvevel.android.lib.peq.LorvevelPeqMgr.TargetDeviceEnum;
import com.lorvevel.android.lib.peq.PeqBandInfo;
import com.lorvevel.android.lib.peq.PeqUiDataStru;
import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.transport.PacketParser.OnLorvevelRespTimeoutListener;
import com.lorvevel.android.lib.transport.connection.OnLorvevelConnStateListener;
import com.lorvevel.android.lib.util.Keymap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.LorvevelEarbuds;

/**
 * The RACE library's jobs as the app calls them (LorvevelMmiMgr, LorvevelPeqMgr over a LorvevelLink),
 * against the earbuds stand-in, and the link's error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LorvevelLibTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * The recorder proxies add to this list as callbacks arrive, while await polls it from the
	 * test thread, so it is wrapped in a synchronized list; nothing here ever removes an entry.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
	private LorvevelEarbuds mEarbuds;
	private LorvevelLink mLink;
	private LorvevelMmiMgr mMmi;

	@Before
	public void connect() throws Exception {
		mEarbuds = LorvevelEarbuds.attach(ADDRESS);
		mLink = new LorvevelLink(RuntimeEnvironment.getApplication());
		mLink.registerOnConnStateListener("test", recorder(OnLorvevelConnStateListener.class));
		mLink.registerOnRespTimeoutListener("test", recorder(OnLorvevelRespTimeoutListener.class));
		mLink.connect(ADDRESS);
		await("OnConnected SPP");
		mMmi = new LorvevelMmiMgr(mLink);
		mMmi.registerMmiClientAppListener("test", recorder(OnLorvevelMmiClientAppListener.class));
	}

	@After
	public void disconnect() {
		mLink.disconnect();
	}

	@Test
	public void readsBatteryOfBothEarbudsAndFollowsReports() throws Exception {
		mMmi.getBattery((byte) 0);
		mMmi.getBattery((byte) 1);
		await("OnBattery 0 80");
		await("OnBattery 1 70");
		mEarbuds.setBattery(55, 40);
		await("OnBattery 0 55");
		await("OnBattery 1 40");
	}

	@Test
	public void setKeymapThenReadItBack() throws Exception {
		mMmi.setKeymap((byte) 1, keymap(9, 8, 7, 6), keymap(5, 4, 3, 2), keymap(1, 0, 1, 0));
		// await matches anywhere in the whole history, so the order of these expected events is
		// not checked.
		await("OnSetKeymap 0 91 1");
		mMmi.getKeymap((byte) 0);
		mMmi.getKeymap((byte) 1);
		await("OnGetKeymap 0 93 0 0 [16,18,17,35] [48,0,0,49] [0,19,0,64]");
		await("OnGetKeymap 0 93 1 0 [9,8,7,6] [5,4,3,2] [1,0,1,0]");
		mMmi.initKeymap((byte) 1);
		await("OnInitKeymap 0 91 1");
		mMmi.getKeymap((byte) 1);
		await("OnGetKeymap 0 93 1 0 [16,18,17,37] [48,0,0,49] [0,20,0,64]");
	}

	@Test
	public void setAutoPowerOffThenReadIt() throws Exception {
		mMmi.setAutoPwrOff((byte) 1, (byte) 30);
		await("OnSetAutoPowerOff 0");
		mMmi.getAutoPwrOff();
		await("OnGetAutoPowerOff 1 30");
	}

	@Test
	public void setVoicePromptLanguageThenReadIt() throws Exception {
		mMmi.setLang((byte) 2);
		await("OnSetLang 0");
		mMmi.getLang();
		await("OnGetLang 2");
	}

	@Test
	public void setNoiseCancellingAndAmbientThenReadAndFix() throws Exception {
		mMmi.setOutsideCtrl((byte) 2, (byte) 3, (byte) 4);
		await("OnSetOutsideCtrl 0");
		mMmi.getOutsideCtrl();
		await("OnGetOutsideCtrl 2 3 4");
		mMmi.fixOutsideCtrl();
		await("OnFixOutsideCtrl 0");
	}

	@Test
	public void soundModeGroupAndEqualiserBandsAreKept() throws Exception {
		LorvevelPeqMgr peq = new LorvevelPeqMgr(mLink, recorder(LorvevelPeqMgr.OnPeqStatusUiListener.class));
		peq.setPeqGroupIdx((byte) 3);
		await("OnActionCompleted SetPEQGroupIdx");
		peq.getPeqGroupIdx();
		await("OnActionCompleted GetPEQGroupIdx");
		// getPEQIdx reads the index the manager kept from the GetPEQGroupIdx reply.
		assertEquals(3, peq.getPEQIdx());

		PeqBandInfo[] bands = new PeqBandInfo[5];
		for (int i = 0; i < 5; i++) {
			bands[i] = new PeqBandInfo(100 * (i + 1), 2, i - 2.5f, (byte) 1);
		}
		peq.startRealtimeUpdate(new PeqUiDataStru(bands));
		peq.savePeqCoef(1, TargetDeviceEnum.DUAL);
		peq.savePeqUiData(1, new PeqUiDataStru(bands), TargetDeviceEnum.DUAL);
		peq.loadPeqUiData(1, TargetDeviceEnum.AGENT);
		await("OnLoadPeqUiData [-2.5, -1.5, -0.5, 0.5, 1.5]");
		// The four actions are awaited after the load, each matched anywhere in the history.
		for (Action done : new Action[] {Action.RealTimeUpdate, Action.SaveCoef, Action.SaveUiData, Action.LoadUiData}) {
			await("OnActionCompleted " + done);
		}
	}

	@Test
	public void findMeRingsTheEarbuds() throws Exception {
		mMmi.findMe((byte) 1, (byte) 1, (byte) 2);
		await("OnRespSuccess MmiStageFindMe");
		assertTrue(mEarbuds.isRinging());
		mMmi.queryFindMeState();
		await("OnFindMeState 1");
	}

	@Test
	public void parserSkipsWrongChannelAndBadLengthAndJoinsSplitFrames() throws Exception {
		// a battery report behind a wrong channel byte, one with length 1 and one with an overlong length
		mEarbuds.send(new byte[] {0x06, 0x5D, 0x05, 0x00, (byte) 0xD6, 0x0C, 0x00, 0x00, 0x11});
		mEarbuds.send(new byte[] {0x05, 0x5D, 0x01, 0x00, (byte) 0xD6, 0x0C, 0x00, 0x00, 0x12});
		mEarbuds.send(new byte[] {0x05, 0x5D, (byte) 0xFF, (byte) 0xFF, (byte) 0xD6, 0x0C, 0x00, 0x00, 0x13});
		mEarbuds.send(new byte[] {0x05, 0x5D, 0x05});
		mEarbuds.send(new byte[] {0x00, (byte) 0xD6, 0x0C, 0x00, 0x01, 0x14});
		await("OnBattery 1 20");
		for (String event : mEvents) {
			// No event for earbud 0 may appear: the malformed frames above must not yield a
			// battery report.
			assertFalse(event, event.startsWith("OnBattery 0"));
		}
	}

	@Test
	public void aFrameCutByADropIsNotJoinedToTheNextLinksFrames() throws Exception {
		// the start of a battery report swallows the role switch's answer, then the earbuds drop the
		// link; over the new link the library asks again, and that answer is read: one drop before it
		mEarbuds.send(new byte[] {0x05, 0x5D, 0x05});
		mMmi.doRoleSwitch();
		await("OnRespSuccess MmiStageRoleSwitch");
		// indexOf cannot return -1 here, because await has just seen this event.
		List<String> before = mEvents.subList(0, mEvents.indexOf("OnRespSuccess MmiStageRoleSwitch"));
		// Exactly one unexpected drop may come before the answer: the one the cut frame causes.
		assertEquals(mEvents.toString(), 1, Collections.frequency(before, "OnUnexpectedDisconnected"));
	}

	@Test
	public void ancStatusIsNotTakenFromAnotherModulesReply() throws Exception {
		mEarbuds.ignoreNextCommands(1);
		mMmi.getAncStatus();
		mMmi.getLang();
		// race id 2305's reply for the audio path (module 10), value 7
		mEarbuds.send(new byte[] {0x05, 0x5B, 0x06, 0x00, 0x01, 0x09, 0x0A, 0x00, 0x00, 0x07});
		await("OnGetLang 1");
		for (String event : mEvents) {
			// The ANC listener must not fire, and no ANC-status response event may appear.
			assertFalse(event, event.startsWith("notifyAncStatus") || event.endsWith("MmiStageGetAncStatus"));
		}
	}

	@Test
	public void unansweredCommandTimesOutAndTheQueueGoesOn() throws Exception {
		// getColor goes unanswered. It must time out, and the queued getLang must still be sent
		// and answered.
		mEarbuds.ignoreNextCommands(1);
		mMmi.getColor();
		mMmi.getLang();
		await("OnRespTimeout");
		await("OnGetLang 1");
		for (String event : mEvents) {
			assertFalse(event, event.startsWith("OnGetColor"));
		}
	}

	/**
	 * The setter order matches the order describe prints.
	 */
	private static Keymap keymap(int shortClick, int doubleClick, int tripleClick, int longPress) {
		Keymap k = new Keymap();
		k.setShortClick((byte) shortClick);
		k.setDoubleClick((byte) doubleClick);
		k.setTripleClick((byte) tripleClick);
		k.setLongPress((byte) longPress);
		return k;
	}

	/** A listener of the given type that records each call as "Name arg arg…". */
	private <T> T recorder(Class<T> type) {
		// Every method of the interface is recorded and returns null. The recorded interfaces
		// therefore need void or object return types, since a null cannot be unboxed to a
		// primitive.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			StringBuilder sb = new StringBuilder(method.getName());
			// args is null for a method without parameters.
			for (Object arg : args == null ? new Object[0] : args) {
				sb.append(' ').append(describe(arg));
			}
			mEvents.add(sb.toString());
			return null;
		}));
	}

	private static String describe(Object arg) {
		if (arg instanceof Keymap) {
			Keymap k = (Keymap) arg;
			return "[" + k.getShortClick() + "," + k.getDoubleClick() + "," + k.getTripleClick() + "," + k.getLongPress() + "]";
		}
		if (arg instanceof PeqUiDataStru) {
			List<Float> gains = new ArrayList<>();
			for (PeqBandInfo band : ((PeqUiDataStru) arg).getPeqBandInfoList()) {
				gains.add(band.getGain());
			}
			return gains.toString();
		}
		// Byte arrays print their contents; any other value prints through String.valueOf, so a
		// null argument prints as "null".
		return arg instanceof byte[] ? Arrays.toString((byte[]) arg) : String.valueOf(arg);
	}

	private void await(String expected) throws InterruptedException {
		// A deadline of 8 seconds from now.
		long end = System.currentTimeMillis() + 2 * 3000 + 2000;
		while (System.currentTimeMillis() < end) {
			// Events stay in the list once seen, so an expected string that was already recorded
			// returns at once.
			if (mEvents.contains(expected)) {
				return;
			}
			Thread.sleep(10);
		}
		// The failure message lists every event recorded, in order.
		fail("no \"" + expected + "\" in " + mEvents);
	}
}
