/*
 * Runs child screens in one window through the LocalActivityManager, with childIds as a back stack
 * that starts with the login screen; a finishing child is destroyed and the one below is shown
 * again.
 */
package com.lannelor.yueke.login;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * 未登录时的页面组: 先显示登录页, 子页面在组内打开, 子页面关闭时回到前一个
 */
public class NotInActivityGroup extends ActivityGroup {

	private ArrayList<String> childIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("LoginManageActivity", new Intent(this, LoginManageActivity.class));
	}

	/**
	 * 在组内打开子页面
	 */
	public void startChildActivity(String id, Intent intent) {
		setContentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
		// Remove then add moves a reopened id to the top and keeps each id once: [A, B] reopening
		// A gives [B, A].
		childIds.remove(id);
		childIds.add(id);
	}

	@Override
	public void finishFromChild(Activity child) {
		// With fewer than two ids there is nothing to return to, so the group itself finishes.
		if (childIds.size() < 2) {
			finish();
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		// The previous child is re-shown with the intent it was started with, and
		// startChildActivity leaves its id on top.
		manager.destroyActivity(childIds.remove(childIds.size() - 1), true);
		String id = childIds.get(childIds.size() - 1);
		startChildActivity(id, manager.getActivity(id).getIntent());
	}

	// 按键交给当前的子页面
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return getLocalActivityManager().getCurrentActivity().dispatchKeyEvent(event);
	}
}
