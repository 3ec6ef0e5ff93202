/*
 * Hosts the home tab: a full-screen X5WebView that loads a portal page whose query string and
 * cookie carry the stored user id and auth token, with a title bar and a loading overlay on top.
 * onCreateView inflates the layout, calls webviewPublic to set up the web view and its "android"
 * JavaScript bridge (which ends with the first loadWebViewPage), and then registers a broadcast
 * receiver, which onDestroy unregisters. App-wide broadcasts and bridge calls from the page then
 * drive the view: they show or hide the title, reload after a reconnect or logout, go back, open a
 * dialer URI or the clause screen. Login state is shared with MainActivity.myIndexActivity through
 * its static reference and Common preferences.
 */
package com.lannelor.yueke.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.yueke.MainActivity;
import com.lannelor.yueke.R;
import com.lannelor.yueke.WebViewJavaScriptFunction;
import com.lannelor.yueke.X5WebView;
import com.lannelor.yueke.login.ClauseActivity;
import com.lannelor.yueke.util.Common;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class HomePageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_homepage, container, false);

		// permitAll lifts StrictMode checks for the calling thread, so disk and network access on
		// the UI thread are not flagged; this is skipped on API 9 and lower.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		yong_title_layout = view.findViewById(R.id.yong_title_layout);
		yong_title_text_tv = view.findViewById(R.id.yong_title_text_tv);
		yong_title_text_tv.setText("云教智学");
		yong_title_text_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title tap shows the stored message as a long toast, and only when it is not
				// an empty string.
				String common_common_ex_message = Common
						.get(MainActivity.myIndexActivity,
								"common_common_ex_message");

				if (!common_common_ex_message.equals("")) {
					Toast.makeText(HomePageFragment.this.getActivity(),
							common_common_ex_message, Toast.LENGTH_LONG).show();
				}
			}
		});
		// The web view and overlay fields are assigned in webviewPublic, and the receiver uses
		// them, so the receiver is registered after that.
		webviewPublic(view);
		registeredBroadcast();

		return view;
	}

	/**
	 * 注册广播
	 */
	public void registeredBroadcast() {
		IntentFilter mifilter = new IntentFilter();
		mifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// These custom action strings must match what the senders broadcast.
		mifilter.addAction("url_openScanFinish");
		mifilter.addAction("tel_openPhone");
		mifilter.addAction("main_top_tab_show");
		mifilter.addAction("main_top_tab_hide");
		mifilter.addAction("close_webviewLogingImg");
		mifilter.addAction("f5_webview_load");
		mifilter.addAction("go_clause_load");
		mifilter.addAction("home_webview_back");
		// Priority matters only for ordered broadcasts.
		mifilter.setPriority(2);
		// From API 33 a dynamic receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED accepts only this app's broadcasts. Below 33, senders must hold
		// the permission named in Common.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(receiver, mifilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, mifilter,
					Common.com_lannelor_yong_broadcast_permission, null);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("close_webviewLogingImg")) {
				// The overlay is hidden 200 ms after the signal, through a Handler on the
				// receiver's thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						progress_loading_layout.setVisibility(RelativeLayout.GONE);
					}
				}, 200);
			} else if (intent.getAction().equals("url_openScanFinish")) {
				String strUrl = intent.getStringExtra("url");
				x5WebView.loadUrl(strUrl);
			} else if (intent.getAction().equals("tel_openPhone")) {
				String strUrl = intent.getStringExtra("tel");
				// The "tel" extra is parsed as a URI and passed to whichever activity handles
				// ACTION_VIEW for it.
				Intent callIntent = new Intent(Intent.ACTION_VIEW);
				callIntent.setData(Uri.parse(strUrl));
				startActivity(callIntent);
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivitymanager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				networkinfo = connectivitymanager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				wifinetinfo = connectivitymanager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (MainActivity.myIndexActivity.networkinfo.isConnected()
						|| MainActivity.myIndexActivity.wifinetinfo
								.isConnected()) {
					// A reconnect reloads murl only while isNoNetWorkCompanyUrlError is 0; with
					// its initial value of 1, nothing is reloaded.
					if (isNoNetWorkCompanyUrlError == 0) {
						x5WebView.loadUrl(murl);
					}
				}
			} else if (intent.getAction().equals("main_top_tab_show")) {
				// The title bar is shown or hidden only while MainActivity's isGotoLooging is
				// true.
				if(MainActivity.myIndexActivity.isGotoLooging){
					yong_title_layout.setVisibility(RelativeLayout.VISIBLE);
				}
			} else if (intent.getAction().equals("main_top_tab_hide")) {
				if(MainActivity.myIndexActivity.isGotoLooging){
					yong_title_layout.setVisibility(RelativeLayout.GONE);
				}
			} else if (intent.getAction().equals("f5_webview_load")) {
				// The overlay shown here stays up until a later close_webviewLogingImg broadcast
				// hides it.
				progress_loading_layout.setVisibility(RelativeLayout.VISIBLE);
				loadWebViewPage();
			} else if (intent.getAction().equals("go_clause_load")) {
				Intent intentclause = new Intent(HomePageFragment.this.getActivity(),
						ClauseActivity.class);
				startActivity(intentclause);
			} else if (intent.getAction().equals("home_webview_back")) {
				try {
					// Goes back only when the web view has history, so the first page is never
					// left.
					if (x5WebView != null) {
						if (x5WebView.canGoBack()) {
							x5WebView.goBack();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreateView; the receiver stays registered until then.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public void webviewPublic(View view) {
		progress_loading_layout = view
				.findViewById(R.id.progress_loading_layout);
		x5WebView = view.findViewById(R.id.full_web_webview);
		WebSettings webSettings = x5WebView.getSettings();
		// 设置与Js交互的权限
		webSettings.setJavaScriptEnabled(true);
		webSettings.supportMultipleWindows();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Replaces the whole default user-agent string with "app/yueke".
		webSettings.setUserAgentString("app/yueke");

		IX5WebViewExtension ix5 = x5WebView
				.getX5WebViewExtension();
		if (ix5 != null) {
			ix5.setScrollBarFadingEnabled(false);
		}
		// ADJUST_RESIZE shrinks the window when the keyboard appears, so page inputs stay visible;
		// STATE_HIDDEN keeps the keyboard closed on entry.
		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		x5WebView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		x5WebView.setOnLongClickListener(new View.OnLongClickListener() {
			// 长按图片时消费该事件
			@Override
			public boolean onLongClick(View v) {
				// Returning true for image hit types consumes the long press on images; all other
				// long presses fall through to the web view's default handling.
				WebView.HitTestResult hr = x5WebView.getHitTestResult();
				if (hr.getType() == WebView.HitTestResult.IMAGE_TYPE
						|| hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					return true;
				} else {
					return false;
				}
			}
		});
		// 绑定JS对象
		x5WebView.addJavascriptInterface(
				new WebViewJavaScriptFunction() {
					@JavascriptInterface
					public void page_return() {
						// Bridge methods are called off the UI thread, so the web view is touched
						// only inside runOnUiThread.
						HomePageFragment.this.getActivity().runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										try {
											if (x5WebView != null) {
												if (x5WebView.canGoBack()) {
													x5WebView.goBack();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
					}

					@JavascriptInterface
					public void page_goLogin() {
						HomePageFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (m_alert != null)
										m_alert.dismiss();
									Common.removePreference(MainActivity.myIndexActivity,
											"commonUserId");
									Common.removePreference(MainActivity.myIndexActivity,
											"commonUserNo");
									Common.removePreference(MainActivity.myIndexActivity,
											"commonApiAuthToken");
									Intent loginIntent = new Intent("page_login_show");
									MainActivity.myIndexActivity.sendBroadcast(loginIntent);
									loadWebViewPage();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

					@Override
					public void onJsFunctionCalled(String tag) {
					}

					@JavascriptInterface
					public void page_exitLogin() {
						// 网页的 js 在自己的线程里调用, 对话框要在界面线程里显示
						HomePageFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											HomePageFragment.this.getActivity());
									builder.setTitle("您确定要重新登录吗?");
									builder.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														if (m_alert != null)
															m_alert.dismiss();
														Common.removePreference(
																MainActivity.myIndexActivity,
																"commonUserId");
														Common.removePreference(
																MainActivity.myIndexActivity,
																"commonUserNo");
														Common.removePreference(
																MainActivity.myIndexActivity,
																"commonApiAuthToken");
														Intent loginIntent = new Intent(
																"page_login_show");
														MainActivity.myIndexActivity
																.sendBroadcast(loginIntent);
														loadWebViewPage();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
									builder.setNegativeButton("取消", null);
									// Any previous dialog is dismissed before a new one is
									// created, so at most one confirmation is shown at a time.
									if (m_alert != null)
										m_alert.dismiss();
									m_alert = builder.create();
									m_alert.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}, "android");

		// First page load, run after the bridge is attached so the page can call "android" from
		// the start.
		loadWebViewPage();
	}

	public void loadWebViewPage() {
		// murl is rebuilt from the base address on every call, so parameters do not pile up across
		// reloads. The base has no "?", so the result is base +
		// "?time=10006&userid=<id>&xy_token=<token>&devicetype=android".
		murl = "https://portal.example/index.html";
		if (murl.indexOf("?") <= -1) {
			murl += "?time=10006";
		}
		if (murl.indexOf("userid") <= -1) {
			murl += "&userid=" + Common.get(MainActivity.myIndexActivity, "commonUserId");
		}
		if (murl.indexOf("token") <= -1) {
			murl += "&xy_token="+ Common.get(MainActivity.myIndexActivity, "commonApiAuthToken");
		}
		
		murl += "&devicetype=android";

		try {
			CookieSyncManager mCookieSyncManager = CookieSyncManager
					.createInstance(getActivity());
			mCookieSyncManager.startSync();
			CookieManager mCookieManager = CookieManager.getInstance();
			mCookieManager.setAcceptCookie(true);
			String cuid = Common.get(MainActivity.myIndexActivity,
					"commonApiAuthToken");
			// 设置Cookie
			mCookieManager.setCookie(murl, "Authorization=" + cuid);

			CookieSyncManager.getInstance().sync();
			// sync has already run once; API 21 and above also flush the CookieManager, while
			// older versions sync a second time.
			if (Build.VERSION.SDK_INT < 21) {
				CookieSyncManager.getInstance().sync();
			} else {
				CookieManager.getInstance().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The load comes after the cookie is written, so the first request includes it.
		x5WebView.loadUrl(murl);
		x5WebView.requestFocus();
	}

	private RelativeLayout yong_title_layout;
	private TextView yong_title_text_tv;
	private RelativeLayout progress_loading_layout;
	private X5WebView x5WebView;// webview组建
	private ConnectivityManager connectivitymanager = null;
	public NetworkInfo networkinfo = null;
	public NetworkInfo wifinetinfo = null;
	/**
	 * Gates the reload after a reconnect: 0 allows it.
	 */
	public int isNoNetWorkCompanyUrlError = 1;
	/**
	 * The last URL built by loadWebViewPage, reused by the connectivity reload.
	 */
	public String murl = "";
	/**
	 * The open re-login dialog, if any, so repeated calls and the confirm path can dismiss it.
	 */
	public AlertDialog m_alert = null;
}
