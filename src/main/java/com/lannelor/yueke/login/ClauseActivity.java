/*
 * Shows the agreement layout with the shared title bar set to its label and the back control
 * visible; both the back control and the hardware back key finish the screen.
 */
package com.lannelor.yueke.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.yueke.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 用户协议
 */
public class ClauseActivity extends FinalActivity {

	/**
	 * The click attribute binds btnTitleBack by name, so renaming that method breaks the back
	 * control.
	 */
	@ViewInject(click = "btnTitleBack", id = R.id.yong_title_back_button_view)
	View yong_title_back_button_view;
	@ViewInject(id = R.id.yong_title_back_button)
	ImageView yong_title_back_button;
	@ViewInject(id = R.id.yong_title_text_tv)
	TextView yong_title_text_tv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notin_clause);
		// The injected fields are used only after setContentView, which is when FinalActivity
		// fills them.
		yong_title_text_tv.setText("用户协议");
		yong_title_back_button.setVisibility(View.VISIBLE);
		yong_title_back_button_view.setVisibility(View.VISIBLE);
	}

	public void btnTitleBack(View v) {
		finish();
	}

	// 在页面组内时由组回到登录页
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
