/*
 * Tests the version check. Starting MainActivity, or tapping check in About, queries the server; a
 * newer version shows a dialog with its name and notes, while the same or an unreadable local
 * version leads to other toasts. updateDialog waits for a dialog that holds dialog_title1, not
 * just any dialog, and returns it after checking its texts. Choosing OK downloads the package into
 * FileUpdateFolder and starts an installer intent through the app's FileProvider; the bytes both
 * there and behind the URI must match the served file.
 */
package com.lannelor.yueke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lannelor.yueke.setting.SettingAboutManageActivity;
import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.FileUtils;
import com.lannelor.yueke.util.TimeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The version check against the school API stand-in, and the update download.
 */
public class VersionTest extends AppTest {

	private Dialog updateDialog() throws Exception {
		// Requiring the title view as well keeps an earlier dialog without it from ending the
		// wait.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title1) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本 v1.1.0", ((TextView) dialog.findViewById(R.id.dialog_title1)).getText().toString());
		assertEquals("1. 新增护眼设置\n2. 修复已知问题", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		return dialog;
	}

	@Test
	public void startFindsNewerVersionOnceADay() throws Exception {
		// setupActivity is used instead of startMain because the check runs when the main screen
		// starts.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Dialog dialog = updateDialog();
		assertEquals("发现新版本", ShadowToast.getTextOfLatestToast());
		// The check records TimeUtil.getSystemDataTime() in commonUserNewVersionTime and stores
		// the forced flag from the answer as the string "false".
		assertEquals(TimeUtil.getSystemDataTime(), Common.get(main, "commonUserNewVersionTime"));
		assertEquals("false", Common.get(main, "app_upgrade_IsForced"));

		// No closes the dialog without downloading.
		dialog.findViewById(R.id.dialog_btn_no).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aboutCheckTellsNewerLatestOrFailure() throws Exception {
		startMain();
		SettingAboutManageActivity about = Robolectric.setupActivity(SettingAboutManageActivity.class);
		about.findViewById(R.id.layout_setting_about_checknew).performClick();
		updateDialog();
		assertEquals("发现新版本", ShadowToast.getTextOfLatestToast());

		// Changing versionName in Robolectric's package info makes the app see itself as 1.1.0,
		// the same as the server's.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
		Common.yongversiontime = 0; // more than 3 s later
		about.findViewById(R.id.layout_setting_about_checknew).performClick();
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// A version with a non-numeric part ends in the failure toast.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.x";
		about.findViewById(R.id.layout_setting_about_checknew).performClick();
		waitFor(() -> "检查新版本失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void updateDownloadsAndOpensThePackage() throws Exception {
		// The update folder is created before the download writes into it.
		new File(FileUtils.FileUpdateFolder).mkdirs();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// OK on the update dialog starts the download; the installer start is recorded once it
		// completes.
		updateDialog().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		Intent install = shadowOf(app).getNextStartedActivity();
		// The installer intent is VIEW with the APK MIME type and a content URI from the app's
		// FileProvider authority.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.lannelor.yueke.fileprovider", install.getData().getAuthority());
		// Reading through the content resolver must give exactly the bytes of the served file.
		byte[] served = Files.readAllBytes(Paths.get("stubs/api/files/yueke-1.1.0.apk"));
		try (InputStream in = main.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(served, in.readAllBytes());
		}
		// The download is also kept under FileUpdateFolder with its server file name.
		assertArrayEquals(served, Files.readAllBytes(Paths.get(FileUtils.FileUpdateFolder, "yueke-1.1.0.apk")));
	}
}
