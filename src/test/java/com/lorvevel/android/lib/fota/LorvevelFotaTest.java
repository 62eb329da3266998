package com.lorvevel.android.lib.fota;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lorvevel.android.lib.fota.fotaSetting.FotaDualSettings;
import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.transport.connection.OnLorvevelConnStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.LorvevelEarbuds;

/**
 * A dual firmware update through LorvevelRaceOtaMgr, called as DeviceFotaLorvevel calls it, against
 * the earbuds stand-in, and the ways it ends early.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LorvevelFotaTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
	private LorvevelEarbuds mEarbuds;
	private LorvevelLink mLink;
	private LorvevelRaceOtaMgr mOtaMgr;
	private String mImagePath;
	/** cancels the transfer once its first page is programmed */
	private boolean mCancelWhileProgramming;

	@Before
	public void connect() throws Exception {
		mEarbuds = LorvevelEarbuds.attach(ADDRESS);
		mLink = new LorvevelLink(RuntimeEnvironment.getApplication());
		mLink.registerOnConnStateListener("test", recorder(OnLorvevelConnStateListener.class));
		mLink.connect(ADDRESS);
		await("OnConnected SPP");
		mOtaMgr = new LorvevelRaceOtaMgr(mLink);
		mOtaMgr.registerListener("test", recorder(OnLorvevelFotaStatusClientAppListener.class));
		// two partitions: the version text, then a pattern
		byte[] image = new byte[6000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		System.arraycopy(new byte[16], 0, image, 0, 16);
		System.arraycopy("02.01".getBytes(), 0, image, 0, 5);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fw.bin");
		Files.write(file.toPath(), image);
		mImagePath = file.getAbsolutePath();
	}

	@After
	public void disconnect() {
		mLink.disconnect();
	}

	@Test
	public void dualUpdateTransfersEachEarbudThenCommits() throws Exception {
		mOtaMgr.queryDualFotaInfo();
		await("onAvailableDualActionUpdated StartFota", "notifyCompleted Completed:FotaStage_00_TwsQueryState");

		mOtaMgr.startDualFota(mImagePath, mImagePath, settings(40));
		// the last of the 18 stages; the app shows the first pass as done
		await("onProgressUpdated FotaStage_00_TwsQueryState 17 18 1 1 100", "onAvailableDualActionUpdated RoleSwitch",
				"notifyCompleted Completed:FotaStage_00_TwsQueryState");
		// the earbuds drop the link once they switched roles; the new agent takes it again
		mOtaMgr.doRoleSwitch();
		await("notifyCompleted Completed:FotaStageRoleSwitch", "OnDisconnected", "OnConnected SPP");

		mOtaMgr.startDualFota(mImagePath, null, settings(0));
		await("onAvailableDualActionUpdated TwsCommit", "notifyCompleted Completed:FotaStage_00_TwsQueryState");
		mOtaMgr.setmBatteryThrd(20);
		mOtaMgr.startTwsCommit();
		// the earbuds restart into the new firmware: the link drops and connects again
		await("onAvailableDualActionUpdated FotaComplete", "notifyCompleted Completed:FotaStageTwsCommit",
				"OnDisconnected", "OnConnected SPP");

		mOtaMgr.getFwVersion(null);
		await("onVersionReceived 0 02.01", "onVersionReceived 1 02.01");
		assertNoError();
	}

	@Test
	public void corruptedPageFailsTheIntegrityCheckAndTheCommitIsRefused() throws Exception {
		mEarbuds.corruptNextPage();
		mOtaMgr.startDualFota(mImagePath, mImagePath, settings(40));
		await("notifyError FotaStage_24_TwsComparePartitionV2Storage: IntegrityCheckFail");
		mOtaMgr.startTwsCommit();
		await("notifyError FotaStageTwsCommit: not completed, status 01");
	}

	@Test
	public void lowBatteryStopsTheTransferBeforeItWrites() throws Exception {
		mEarbuds.setBattery(80, 30);
		mOtaMgr.startDualFota(mImagePath, mImagePath, settings(40));
		await("onBatteryStatusReceived 1 30", "notifyBatterLevelLow");
		mOtaMgr.queryDualFotaInfo();
		await("notifyStateEnum 0 FFFF", "notifyCompleted Completed:FotaStage_00_TwsQueryState");
		assertNoError();
	}

	@Test
	public void cancelStopsTheTransferOnTheEarbuds() throws Exception {
		mCancelWhileProgramming = true;
		mOtaMgr.startDualFota(mImagePath, mImagePath, settings(40));
		await("notifyCompleted Completed:FotaStage_06_Cancel");
		// the transfer had set the agent's state to 0101 (started)
		mOtaMgr.queryDualFotaInfo();
		await("notifyStateEnum 0 FFFF", "onAvailableDualActionUpdated StartFota");
		assertNoError();
	}

	private static FotaDualSettings settings(int batteryThreshold) {
		FotaDualSettings settings = new FotaDualSettings();
		settings.batteryThreshold = batteryThreshold;
		return settings;
	}

	private void assertNoError() {
		for (String event : mEvents) {
			assertFalse(event, event.startsWith("notifyError") || event.startsWith("notifyInterrupted"));
		}
	}

	/** A listener of the given type that records each call as "Name arg arg…". */
	private <T> T recorder(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			StringBuilder sb = new StringBuilder(method.getName());
			for (Object arg : args == null ? new Object[0] : args) {
				sb.append(' ').append(arg);
			}
			mEvents.add(sb.toString());
			if (mCancelWhileProgramming && sb.toString().startsWith("notifyStatus Programming: 1 /")) {
				mOtaMgr.cancelDualFota();
			}
			return null;
		}));
	}

	/** Waits for the events in turn and drops those seen, so an event can be awaited again. */
	private void await(String... expected) throws InterruptedException {
		for (String event : expected) {
			long end = System.currentTimeMillis() + 8000;
			while (!mEvents.remove(event)) {
				if (System.currentTimeMillis() > end) {
					fail("no \"" + event + "\" in " + mEvents);
				}
				Thread.sleep(10);
			}
		}
	}
}
