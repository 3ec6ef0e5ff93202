/*
 * Installs its own WebViewClient when built. After each finished page it stores in MainActivity's
 * static instance whether back navigation is possible, as 1 or 0, and broadcasts
 * close_webviewLogingImg.
 */
package com.lannelor.yueke;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 首页的 X5 网页控件: 页面加载完成时发出 close_webviewLogingImg,
 * 能后退时 MainActivity.webcount 大于 0
 */
public class X5WebView extends WebView {

	public X5WebView(Context context) {
		// Passes a null attribute set, so both constructors install the same client.
		this(context, null);
	}

	public X5WebView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The static instance can be null, as AppTest clears it before each test, so only
				// the broadcast is sent then.
				if (MainActivity.myIndexActivity != null) {
					MainActivity.myIndexActivity.webcount = view.canGoBack() ? 1 : 0;
				}
				getContext().sendBroadcast(new Intent("close_webviewLogingImg"));
			}
		});
	}
}
