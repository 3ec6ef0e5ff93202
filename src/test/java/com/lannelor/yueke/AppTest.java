package com.lannelor.yueke;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.FileUtils;
import com.lannelor.yueke.util.TimeUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import schoolapi.SchoolApiServer;

/**
 * Runs the app under Robolectric against the school API stand-in of stubs/api, started once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static {
		if (System.getProperty("yueke.api.url") == null) {
			try {
				System.setProperty("yueke.api.url", "http://127.0.0.1:" + SchoolApiServer.start(0, "stubs/api"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetAppStatics() {
		Common.yongclicktime = 0;
		Common.yongversiontime = 0;
		MainActivity.myIndexActivity = null;
		// as on a device: external storage mounted, and the same for every test, as FileUtils keeps its paths
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.FileSDAllFolder).getParentFile().toPath());
	}

	/** The main screen, today's version check already done. */
	protected MainActivity startMain() {
		Common.setParam(app, "commonUserNewVersionTime", TimeUtil.getSystemDataTime());
		return Robolectric.setupActivity(MainActivity.class);
	}

	/** A student logged in, stored as AsynUserLoader stores one. */
	protected void storeUser() {
		Common.setUserParam(app, "commonUserId", "1001");
		Common.setParam(app, "commonUserId", "1001");
		Common.setParam(app, "commonUserNo", "20260101");
		Common.setParam(app, "commonUserName", "张三");
		Common.setParam(app, "commonUserSchoolName", "第一中学,实验中学");
		Common.setParam(app, "commonUserClassesName", "高一(1)班");
		Common.setParam(app, "commonApiAuthToken", "token-1001");
	}

	/** Whether the app has sent this broadcast. */
	protected boolean sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper, its clock going on, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
