/*
 * Starts the main screen with a stored user and drives its X5WebView through the Robolectric
 * WebView shadow. It checks the portal URL, cookie and settings, calls the page's android bridge
 * from another thread, sends the app's broadcasts and presses back. The shadow rejects loadUrl off
 * the main thread, so such loads fail the test. The last test checks the web page screen.
 */
package com.lannelor.yueke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lannelor.yueke.setting.AdsDataActivity;
import com.lannelor.yueke.util.Common;
import com.tencent.smtt.sdk.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/**
 * The home tab's portal page, its bridge, the broadcasts and the back key; the web page screen.
 */
@Config(shadows = HomeTest.UiThreadWebView.class)
public class HomeTest extends AppTest {

	/** Like Android's WebView, loads pages only on the UI thread. */
	@Implements(WebView.class)
	public static class UiThreadWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Throws instead of loading when called off the main looper, so a bridge method that
			// loads a page straight from its own thread fails the test.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("loadUrl called on thread " + Thread.currentThread().getName());
			}
			super.loadUrl(url);
		}
	}

	/**
	 * The expected first URL, with the user id and token from storeUser in its query.
	 */
	private static final String PORTAL = "https://portal.example/index.html?time=10006&userid=1001&xy_token=token-1001&devicetype=android";

	private MainActivity main;
	private X5WebView x5;
	private WebView web;

	private ShadowWebView startHome() {
		storeUser();
		main = startMain();
		x5 = main.findViewById(R.id.full_web_webview);
		// The X5 view wraps a platform WebView, and that inner view is what the shadow tracks.
		web = (WebView) x5.getView();
		return shadowOf(web);
	}

	private void pageFinished(boolean canGoBack) {
		// Sets what canGoBack reports, then calls the installed client's onPageFinished as a real
		// load would, which updates webcount and sends close_webviewLogingImg.
		shadowOf(web).setCanGoBack(canGoBack);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
	}

	/** Calls the page's bridge as a web view does, on a thread of its own. */
	private void bridge(String method) throws Exception {
		// The bridge is the object registered under the name android; its method runs by
		// reflection on a new thread, as a web view calls bridges off the UI thread, and the main
		// looper is then idled to run whatever it posted.
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		Method call = bridge.getClass().getMethod(method);
		call.setAccessible(true);
		Thread javaBridge = new Thread(() -> {
			try {
				call.invoke(bridge);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		javaBridge.start();
		javaBridge.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// A down and an up event make one press.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void homePageLoadsThePortalForTheUserAndLiftsTheCovers() throws Exception {
		ShadowWebView shadow = startHome();
		assertEquals(PORTAL, shadow.getLastLoadedUrl());
		// The token is also expected as an Authorization cookie for the portal URL.
		assertEquals("Authorization=token-1001", CookieManager.getInstance().getCookie(PORTAL));
		assertEquals("app/yueke", x5.getSettings().getUserAgentString());
		assertTrue(x5.getSettings().getJavaScriptEnabled());

		TextView title = main.findViewById(R.id.index_layout).findViewById(R.id.yong_title_text_tv);
		assertEquals("云教智学", title.getText().toString());
		// The title click shows a toast only once common_common_ex_message holds a message.
		title.performClick();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		Common.setParam(main, "common_common_ex_message", "服务器维护中");
		title.performClick();
		assertEquals("服务器维护中", ShadowToast.getTextOfLatestToast());

		pageFinished(false);
		// Finishing the page is expected to hide both the loading cover and the progress layout
		// once the broadcast is delivered.
		waitFor(() -> main.findViewById(R.id.webview_loging).getVisibility() == View.GONE);
		waitFor(() -> main.findViewById(R.id.progress_loading_layout).getVisibility() == View.GONE);
	}

	@Test
	public void bridgeGoesBackAndLogsOut() throws Exception {
		ShadowWebView shadow = startHome();
		// page_return is expected to go back once when the view can go back.
		shadow.setCanGoBack(true);
		bridge("page_return");
		waitFor(() -> shadow.getGoBackInvocations() == 1);

		bridge("page_exitLogin");
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("您确定要重新登录吗?", shadowOf(ask).getTitle().toString());
		// Confirming is expected to clear the stored id, number and token, show the login layout
		// and reload the portal with empty user fields.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.findViewById(R.id.yong_login_layout).getVisibility() == View.VISIBLE);
		assertEquals("", Common.get(main, "commonUserId"));
		assertEquals("", Common.get(main, "commonUserNo"));
		assertEquals("", Common.get(main, "commonApiAuthToken"));
		assertEquals("https://portal.example/index.html?time=10006&userid=&xy_token=&devicetype=android", shadow.getLastLoadedUrl());
	}

	@Test
	public void bridgeGoLoginLogsOutAtOnce() throws Exception {
		ShadowWebView shadow = startHome();
		// page_goLogin logs out without asking.
		bridge("page_goLogin");
		waitFor(() -> main.findViewById(R.id.yong_login_layout).getVisibility() == View.VISIBLE);
		assertEquals("", Common.get(main, "commonApiAuthToken"));
		assertTrue(shadow.getLastLoadedUrl().contains("userid=&xy_token=&"));
	}

	@Test
	public void broadcastsReloadOpenAndCall() throws Exception {
		ShadowWebView shadow = startHome();
		pageFinished(false);
		waitFor(() -> main.findViewById(R.id.progress_loading_layout).getVisibility() == View.GONE);
		Common.setParam(main, "commonApiAuthToken", "token-new");
		// f5_webview_load reloads with the token read afresh and shows the progress layout again.
		main.sendBroadcast(new Intent("f5_webview_load"));
		waitFor(() -> shadow.getLastLoadedUrl().contains("xy_token=token-new"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.progress_loading_layout).getVisibility());

		// url_openScanFinish loads the url extra, page_login_show shows the login layout, and
		// tel_openPhone starts an ACTION_CALL for the tel extra.
		main.sendBroadcast(new Intent("url_openScanFinish").putExtra("url", "http://portal.example/scan.html"));
		waitFor(() -> "http://portal.example/scan.html".equals(shadow.getLastLoadedUrl()));

		main.sendBroadcast(new Intent("page_login_show"));
		waitFor(() -> main.findViewById(R.id.yong_login_layout).getVisibility() == View.VISIBLE);

		main.sendBroadcast(new Intent("tel_openPhone").putExtra("tel", "10086"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		boolean called = false;
		// Drains every started activity, since others may have been started before the call.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			called |= Intent.ACTION_CALL.equals(started.getAction()) && "tel:10086".equals(started.getDataString());
		}
		assertTrue(called);
	}

	@Test
	public void backGoesBackAPageThenAsksBeforeLeaving() throws Exception {
		ShadowWebView shadow = startHome();
		// webcount follows canGoBack, and while it is 1, back goes back in the page instead of
		// leaving.
		pageFinished(true);
		assertEquals(1, main.webcount);
		back();
		waitFor(() -> shadow.getGoBackInvocations() == 1);

		pageFinished(false);
		assertEquals(0, main.webcount);
		// With webcount 0 the first back only warns with a toast, and a second back finishes the
		// activity.
		back();
		assertEquals("再按一次退出系统", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void webPageScreenLoadsForTheUserAndHandlesLinksAndErrors() throws Exception {
		startHome();
		Intent intent = new Intent(app, AdsDataActivity.class).putExtra("url", "http://portal.example/news.html");
		AdsDataActivity ads = Robolectric.buildActivity(AdsDataActivity.class, intent).setup().get();
		WebView page = ads.findViewById(R.id.dataWebView);
		ShadowWebView shadow = shadowOf(page);
		String url = "http://portal.example/news.html?time=1&userid=1001&xy_token=token-1001";
		assertEquals(url, shadow.getLastLoadedUrl());
		// The page screen adds time, user id and token to the url extra and sets the same cookie
		// through the platform CookieManager.
		assertEquals("Authorization=token-1001", android.webkit.CookieManager.getInstance().getCookie(url));

		shadow.getWebChromeClient().onReceivedTitle(page, "学校新闻：期末考试安排通知公告");
		// Titles are cut to 12 characters, and receiving one hides the progress layout.
		assertEquals("学校新闻：期末考试安排通", ((TextView) ads.findViewById(R.id.yong_title_text_tv)).getText().toString());
		assertEquals(View.GONE, ads.findViewById(R.id.progress_loading_layout).getVisibility());

		shadow.getWebViewClient().onReceivedError(page, -2, "offline", url);
		// A load error replaces the page with locally loaded data that holds an error message.
		assertTrue(shadow.getLastLoadData().data.contains("数据加载异常"));

		// mailto links start ACTION_SENDTO and tel links start ACTION_DIAL instead of loading in
		// the page.
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, "mailto:office@school.example");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(ads).getNextStartedActivity().getAction());
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086");
		assertEquals(Intent.ACTION_DIAL, shadowOf(ads).getNextStartedActivity().getAction());

		ads.findViewById(R.id.yong_title_back_button_view).performClick();
		assertTrue(ads.isFinishing());
	}
}
