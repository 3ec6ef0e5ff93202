/*
 * Tests the student login from three places: the login panel on the main screen, the login screen
 * hosted inside NotInActivityGroup, and the agreement link. They also check that an overdue-user
 * broadcast clears the stored student. Each test drives real views by id: enter fills the name and
 * number fields and taps login, then the test waits for the result and reads back what Common
 * stored. The sandbox flag is switched off before every test so the group's LocalActivityManager
 * can start its children. Tests inside a group call loginScreen first, so the child's getParent()
 * returns the group.
 */
package com.lannelor.yueke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.lannelor.yueke.login.ClauseActivity;
import com.lannelor.yueke.login.LoginManageActivity;
import com.lannelor.yueke.login.NotInActivityGroup;
import com.lannelor.yueke.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Logging in against the school API stand-in, the agreement, and the expired login.
 */
public class LoginTest extends AppTest {

	// LocalActivityManager asks the SDK sandbox about each activity when this flag is on, which Robolectric can't answer
	@Before
	public void turnOffSandboxActivityFlag() {
		// The fake starts from the current flags, so only the sandbox flag differs. It has to be
		// written back into the static FEATURE_FLAGS field, because the code that checks flags
		// reads that field and never sees this local.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * The screen may be the panel or the whole decor view; findViewById searches the subtree, so
	 * any view that holds all three ids works. The click runs synchronously, and callers wait for
	 * any answer from the server.
	 */
	private void enter(View screen, String name, String number) {
		((EditText) screen.findViewById(R.id.userid)).setText(name);
		((EditText) screen.findViewById(R.id.userno)).setText(number);
		screen.findViewById(R.id.login).performClick();
	}

	@Test
	public void mainScreenLoginStoresTheStudentAndHidesThePanel() throws Exception {
		MainActivity main = startMain();
		View panel = main.findViewById(R.id.yong_login_layout);
		// Success is detected by the panel turning GONE, so it is made VISIBLE first; a panel that
		// was already GONE would otherwise end the wait before the login finished.
		panel.setVisibility(View.VISIBLE);
		enter(panel, "李四", "20260102");
		waitFor(() -> panel.getVisibility() == View.GONE);

		// For 李四/20260102 the answer stores user id 1002, and several schools or classes are
		// stored joined by commas.
		assertEquals("1002", Common.get(main, "commonUserId"));
		assertEquals("20260102", Common.get(main, "commonUserNo"));
		assertEquals("李四", Common.get(main, "commonUserName"));
		assertEquals("第一中学,实验中学", Common.get(main, "commonUserSchoolName"));
		assertEquals("高一(2)班,数学兴趣班", Common.get(main, "commonUserClassesName"));
		assertFalse(Common.get(main, "commonApiAuthToken").isEmpty());
		// After success the number field is emptied while the token is kept, and the web view
		// reload action is sent.
		assertEquals("", ((EditText) main.findViewById(R.id.userno)).getText().toString());
		assertTrue(sent("f5_webview_load"));
	}

	@Test
	public void wrongOrMissingFieldsAreRefused() throws Exception {
		MainActivity main = startMain();
		// A known name with another student's number is refused with a toast, and nothing is
		// stored, so commonUserId stays empty.
		enter(main.getWindow().getDecorView(), "张三", "20260102");
		waitFor(() -> "学生姓名或考号错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", Common.get(main, "commonUserId"));

		// Reset to 0 so the assertion after the blank-number attempt shows that the input check
		// refuses it before yongclicktime is touched.
		Common.yongclicktime = 0;
		enter(main.getWindow().getDecorView(), "张三", "");
		// A blank number is caught locally: the toast is read right after the click with no
		// waiting.
		assertEquals("请填写正确的学生姓名和学生考号", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Common.yongclicktime);
	}

	/** The login screen inside its group; Robolectric's getParent() answers only what a test sets. */
	private LoginManageActivity loginScreen(NotInActivityGroup group) {
		// setupActivity has already run the group, so the current child is the login screen it
		// started.
		LoginManageActivity login = (LoginManageActivity) group.getLocalActivityManager().getCurrentActivity();
		shadowOf(login).setParent(group);
		return login;
	}

	@Test
	public void loginScreenOpensMainScreenAndFinishesItsGroup() throws Exception {
		// setupActivity takes the group through create, start and resume, which puts the login
		// screen into its LocalActivityManager.
		NotInActivityGroup group = Robolectric.setupActivity(NotInActivityGroup.class);
		LoginManageActivity login = loginScreen(group);
		assertEquals("登录", ((TextView) login.findViewById(R.id.yong_title_text_tv)).getText().toString());
		enter(login.getWindow().getDecorView(), "张三", "");
		assertEquals("请填写正确的学生姓名和学生考号", ShadowToast.getTextOfLatestToast());

		// A valid login finishes the whole group, not just the child, stores user 1001 and starts
		// MainActivity through the application context.
		enter(login.getWindow().getDecorView(), "张三", "20260101");
		waitFor(group::isFinishing);
		assertEquals("1001", Common.get(group, "commonUserId"));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginScreenBackLeavesForTheMainScreen() {
		NotInActivityGroup byButton = Robolectric.setupActivity(NotInActivityGroup.class);
		// The title back button finishes the group and starts MainActivity.
		loginScreen(byButton).findViewById(R.id.yong_title_back_button_view).performClick();
		assertTrue(byButton.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		NotInActivityGroup byKey = Robolectric.setupActivity(NotInActivityGroup.class);
		loginScreen(byKey);
		// The back key goes to the group, not the child. It also finishes the group and sets
		// app_no_load_goto to "1".
		byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(byKey.isFinishing());
		assertEquals("1", Common.getParam(app, "app_no_load_goto"));
	}

	@Test
	public void agreementOpensInsideTheGroupAndBackReturnsToLogin() {
		NotInActivityGroup group = Robolectric.setupActivity(NotInActivityGroup.class);
		// The agreement text swaps the group's current child to ClauseActivity instead of starting
		// a separate activity.
		loginScreen(group).findViewById(R.id.no_bottom_text).performClick();
		Activity clause = group.getLocalActivityManager().getCurrentActivity();
		assertTrue(clause instanceof ClauseActivity);
		assertEquals("用户协议", ((TextView) clause.findViewById(R.id.yong_title_text_tv)).getText().toString());

		// Back on the group reaches the clause child and finishes it.
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(clause.isFinishing());
		// Android's finish() of a child hands it to its parent; Robolectric's only marks it finished
		group.finishFromChild(clause);
		assertFalse(group.isFinishing());
		// loginScreen reads the current child again and casts it, so this passes only if the group
		// switched back to the login screen.
		assertTrue(loginScreen(group).findViewById(R.id.userid).isShown());
	}

	@Test
	public void agreementOpensFromMainScreenAndItsBackButtonReturns() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.no_bottom_text).performClick();
		// From the main screen the same text starts ClauseActivity as its own activity; the test
		// waits until the intent is recorded.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ClauseActivity.class.getName(), intent.getComponent().getClassName());

		// Building the clause screen from the recorded intent passes along any extras MainActivity
		// put on it.
		ClauseActivity clause = Robolectric.buildActivity(ClauseActivity.class, intent).setup().get();
		assertEquals("用户协议", ((TextView) clause.findViewById(R.id.yong_title_text_tv)).getText().toString());
		clause.findViewById(R.id.yong_title_back_button_view).performClick();
		assertTrue(clause.isFinishing());
	}

	@Test
	public void expiredLoginAsksToLogInAgainAndClearsTheUser() throws Exception {
		// storeUser puts a logged-in student in place, so the broadcast has a user to clear.
		storeUser();
		MainActivity main = startMain();
		Intent overdue = new Intent(Common.com_lannelor_yong_frame_user_overdue);
		overdue.putExtra("msg", "登录已过期");
		main.sendBroadcast(overdue);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dismissed = ShadowDialog.getLatestDialog();
		// The first dialog is dismissed with back. The wait for a dialog other than that one shows
		// a dismissed dialog does not block a later broadcast from showing a new one.
		dismissed.onBackPressed();
		main.sendBroadcast(overdue);
		waitFor(() -> ShadowDialog.getLatestDialog() != dismissed);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The msg extra is shown with a fixed suffix after it.
		assertEquals("登录已过期，需要重新登录", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());

		// OK closes the dialog, clears the id, number and token, shows the login panel again and
		// asks the web view to reload.
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("", Common.get(main, "commonUserId"));
		assertEquals("", Common.get(main, "commonUserNo"));
		assertEquals("", Common.get(main, "commonApiAuthToken"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.yong_login_layout).getVisibility());
		assertTrue(sent("f5_webview_load"));
	}
}
