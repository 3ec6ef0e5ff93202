package com.lannelor.yueke;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lannelor.yueke.util.Common;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
