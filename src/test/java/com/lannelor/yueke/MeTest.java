/*
 * Tests the bottom tabs of MainActivity, the me tab's fragment and the screens it opens: profile,
 * eye-care settings (ReadActivity), about and log out. The helpers read text and background colour
 * by view id. tap and confirm idle the main looper after clicking, so fragment transactions and
 * dialog results are applied before anything is asserted. Eye-care settings are saved in the
 * myPreference SharedPreferences and in Common's app_read_save, and each screen opened later reads
 * them. One test therefore checks several activities for the same tint and brightness.
 */
package com.lannelor.yueke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannelor.yueke.setting.AdsDataActivity;
import com.lannelor.yueke.setting.ReadActivity;
import com.lannelor.yueke.setting.SettingAboutManageActivity;
import com.lannelor.yueke.setting.UpdateUserManageActivity;
import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The tabs, the me tab and its screens: profile, eye-care colours, about, log out.
 */
public class MeTest extends AppTest {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Assumes read_data_back has a ColorDrawable background. The colour returned includes alpha,
	 * so the alpha byte is compared too.
	 */
	private static int tint(Activity screen) {
		return ((ColorDrawable) screen.findViewById(R.id.read_data_back).getBackground()).getColor();
	}

	/** A tap, and the fragment change it commits. */
	private static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Robolectric's paused main looper keeps posted work, such as a fragment commit, queued
		// until idle runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String openedClass() {
		// getNextStartedActivity takes the intent off the queue, so consecutive calls see
		// successive starts.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private void confirm(String question) {
		// Takes the most recent AlertDialog, checks its title, presses the positive button, then
		// idles so the work behind that button completes.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(question, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsSwitchForAUserAndAskAStrangerToLogIn() {
		storeUser();
		MainActivity main = startMain();
		// For a logged-in user the user tab shows userFragment, hides homeFragment, checks its
		// radio and colours its label with default_tab_select while home gets default_tab_default.
		tap(main, R.id.index_rel_user);
		assertTrue(main.getFragmentManager().findFragmentByTag("userFragment").isVisible());
		assertFalse(main.getFragmentManager().findFragmentByTag("homeFragment").isVisible());
		assertTrue(((RadioButton) main.findViewById(R.id.index_rb_user)).isChecked());
		assertFalse(((RadioButton) main.findViewById(R.id.index_rb_home)).isChecked());
		assertEquals(main.getResources().getColor(R.color.default_tab_select), ((TextView) main.findViewById(R.id.index_textview_user)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.default_tab_default), ((TextView) main.findViewById(R.id.index_textview_home)).getCurrentTextColor());

		// Tapping the home label, not its radio, also switches back.
		tap(main, R.id.index_textview_home);
		assertTrue(main.getFragmentManager().findFragmentByTag("homeFragment").isVisible());
		assertTrue(((RadioButton) main.findViewById(R.id.index_rb_home)).isChecked());

		// With commonUserId removed, tapping the user tab keeps home shown, leaves the user radio
		// unchecked and asks for confirmation instead.
		Common.removePreference(main, "commonUserId");
		tap(main, R.id.index_rb_user);
		assertTrue(main.getFragmentManager().findFragmentByTag("homeFragment").isVisible());
		assertFalse(((RadioButton) main.findViewById(R.id.index_rb_user)).isChecked());
		// Confirming empties the token, shows the login panel and sends the web view reload.
		confirm("您还没有登录，确定要去登录吗?");
		assertEquals("", Common.get(main, "commonApiAuthToken"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.yong_login_layout).getVisibility());
		assertTrue(sent("f5_webview_load"));
	}

	@Test
	public void meTabShowsTheStudentAndTheRoundPortrait() throws Exception {
		// Creates the avatar cache folder that FileUtils names before the portrait is fetched.
		new File(FileUtils.FileCaCheAvatarFolder).mkdirs();
		MainActivity main = startMain();
		// Only the id is set, both as a user param and as a param, with no name or school, so the
		// tab shows the fallbacks 无名英雄 and 还没有所属学校.
		Common.setUserParam(main, "commonUserId", "1001");
		Common.setParam(main, "commonUserId", "1001");
		tap(main, R.id.index_rb_user);
		View me = main.getFragmentManager().findFragmentByTag("userFragment").getView();
		assertEquals("我的", ((TextView) me.findViewById(R.id.yong_title_text_tv)).getText().toString());
		assertEquals("无名英雄", text(main, R.id.me_name));
		assertEquals("还没有所属学校", text(main, R.id.me_name2));

		// storeUser adds 张三 and the schools, and the UpdateUserData broadcast makes the tab read
		// them again, portrait URL included.
		storeUser();
		Common.setParam(main, "commonUserPortrait", Common.SERVER_API_URL + "/files/portrait.png");
		main.sendBroadcast(new Intent("UpdateUserData"));
		ImageView portrait = main.findViewById(R.id.me_portrait);
		// The wait ends once the loaded 64-pixel-wide bitmap is in place.
		waitFor(() -> ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 64);
		assertEquals("张三", text(main, R.id.me_name));
		assertEquals("第一中学,实验中学", text(main, R.id.me_name2));
		Bitmap round = ((BitmapDrawable) portrait.getDrawable()).getBitmap();
		// A transparent corner at (0, 0) shows the bitmap was clipped round. The centre (32, 32)
		// keeps the opaque colour 0xFFFB8C00.
		assertEquals(0, Color.alpha(round.getPixel(0, 0)));
		assertEquals(0xFFFB8C00, round.getPixel(32, 32));
	}

	@Test
	public void cardsOpenProfileEyeCareAndAbout() {
		storeUser();
		MainActivity main = startMain();
		tap(main, R.id.index_rb_user);
		// Both profile cards open UpdateUserManageActivity, help opens ReadActivity and about
		// opens SettingAboutManageActivity. Each openedClass call takes one intent off the queue.
		main.findViewById(R.id.card_layout_one).performClick();
		assertEquals(UpdateUserManageActivity.class.getName(), openedClass());
		main.findViewById(R.id.card_layout_userdata).performClick();
		assertEquals(UpdateUserManageActivity.class.getName(), openedClass());
		main.findViewById(R.id.layout_setting_help).performClick();
		assertEquals(ReadActivity.class.getName(), openedClass());
		main.findViewById(R.id.layout_setting_about).performClick();
		assertEquals(SettingAboutManageActivity.class.getName(), openedClass());
	}

	@Test
	public void profileShowsNameSchoolsAndClasses() {
		storeUser();
		MainActivity main = startMain();
		UpdateUserManageActivity profile = Robolectric.setupActivity(UpdateUserManageActivity.class);
		assertEquals("个人资料", text(profile, R.id.yong_title_text_tv));
		assertEquals("张三", text(profile, R.id.user_data_username_text));
		// The profile shows each school on its own line, while the me tab joins them with commas.
		// The classes text comes from what storeUser saved.
		assertEquals("第一中学\n实验中学", text(profile, R.id.user_data_userschool_text));
		assertEquals("高一(1)班", text(profile, R.id.user_data_classname_text));

		// Tapping the name toasts whatever common_common_ex_message holds.
		Common.setParam(main, "common_common_ex_message", "服务器维护中");
		profile.findViewById(R.id.user_data_username_text).performClick();
		assertEquals("服务器维护中", ShadowToast.getTextOfLatestToast());
		profile.findViewById(R.id.yong_title_back_button_view).performClick();
		assertTrue(profile.isFinishing());
	}

	@Test
	public void eyeCareTintsSavesAndIsAppliedWhereverItOpens() {
		MainActivity main = startMain();
		ReadActivity read = Robolectric.setupActivity(ReadActivity.class);
		assertEquals("护眼设置", text(read, R.id.yong_title_text_tv));
		// Nothing is saved before the first change.
		assertEquals("", Common.getParam(main, "app_read_save"));
		((SeekBar) read.findViewById(R.id.sb_alapha)).setProgress(40);
		((SeekBar) read.findViewById(R.id.sb_r)).setProgress(100);
		((SeekBar) read.findViewById(R.id.sb_g)).setProgress(80);
		((SeekBar) read.findViewById(R.id.sb_b)).setProgress(20);
		((SeekBar) read.findViewById(R.id.sb_ld)).setProgress(50);
		// Each slider is a 0–100 percentage scaled by 2.55: alpha 40 → 102, red 100 → 255, green
		// 80 → 204, blue 20 → 51. Brightness 50 → 127, which the window gets as 127 × 1/255.
		int expected = Color.argb(102, 255, 204, 51);
		assertEquals(expected, tint(read));
		// The running main screen is tinted at once as well.
		assertEquals(expected, tint(main));
		assertEquals(127 * 0.003921569f, read.getWindow().getAttributes().screenBrightness, 0.0001f);
		assertEquals(102, read.getSharedPreferences("myPreference", 0).getInt("alapha", 0));
		assertEquals("1", Common.getParam(main, "app_read_save"));

		// Each screen opened afterwards applies the saved tint and brightness 127/255: a new
		// MainActivity, the profile, about and the ad page.
		for (Activity screen : new Activity[] { startMain(), Robolectric.setupActivity(UpdateUserManageActivity.class),
				Robolectric.setupActivity(SettingAboutManageActivity.class),
				Robolectric.buildActivity(AdsDataActivity.class, new Intent().putExtra("url", "http://portal.example/a.html")).setup().get() }) {
			assertEquals(expected, tint(screen));
			assertEquals(127 / 255f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
		}
		// Reopening sets the brightness slider back from the saved 127 as 49 (127 × 100 / 255 =
		// 49.8, rounded down). It opens twice to check that this does not drift.
		for (int open = 0; open < 2; open++) {
			ReadActivity again = Robolectric.setupActivity(ReadActivity.class);
			assertEquals(40, ((SeekBar) again.findViewById(R.id.sb_alapha)).getProgress());
			assertEquals(49, ((SeekBar) again.findViewById(R.id.sb_ld)).getProgress());
		}
		// Had the reopened slider's 49 been saved, it would read 124 (49 × 2.55 rounded down), so
		// 127 shows that opening did not overwrite the stored values.
		assertEquals(102, read.getSharedPreferences("myPreference", 0).getInt("alapha", 0));
		assertEquals(127, read.getSharedPreferences("myPreference", 0).getInt("ld", 0));
	}

	@Test
	public void aboutShowsTheVersionAndGoesBack() {
		startMain();
		SettingAboutManageActivity about = Robolectric.setupActivity(SettingAboutManageActivity.class);
		assertEquals("关于我们", text(about, R.id.yong_title_text_tv));
		// The version shown is the package's versionName.
		assertEquals("当前版本 1.0.0", text(about, R.id.tv_setting_about_version));
		about.findViewById(R.id.yong_title_back_button_view).performClick();
		assertTrue(about.isFinishing());

		SettingAboutManageActivity byKey = Robolectric.setupActivity(SettingAboutManageActivity.class);
		// Calls onKeyDown directly rather than dispatching, so only the activity's own handling
		// finishes it.
		byKey.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(byKey.isFinishing());
	}

	@Test
	public void logOutRestartsAtTheLoginPanel() throws Exception {
		storeUser();
		MainActivity main = startMain();
		tap(main, R.id.index_rb_user);
		// Log out asks for confirmation. Confirming clears the id, number and token, finishes main
		// and starts the splash screen with exactly NEW_TASK and CLEAR_TOP.
		main.findViewById(R.id.setting_exit_btn).performClick();
		confirm("您确定要登出吗?");
		assertEquals("", Common.get(main, "commonUserId"));
		assertEquals("", Common.get(main, "commonUserNo"));
		assertEquals("", Common.get(main, "commonApiAuthToken"));
		assertTrue(main.isFinishing());
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplishActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, splash.getFlags());

		// The next main screen shows the login panel, and app_is_login_show is empty.
		MainActivity next = startMain();
		assertEquals(View.VISIBLE, next.findViewById(R.id.yong_login_layout).getVisibility());
		assertEquals("", Common.getParam(next, "app_is_login_show"));
	}
}
