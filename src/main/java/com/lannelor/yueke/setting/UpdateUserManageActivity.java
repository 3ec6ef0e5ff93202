/*
 * Shows the user's profile screen by filling three text views with values read through Common.get,
 * and applies a saved reading background colour and brightness when the "app_read_save" setting is
 * non-empty. The view fields are bound by FinalActivity from the @ViewInject ids, and their click
 * attributes send taps to btnTitleBack and btnShowMessage. onCreate sets the layout first, then
 * runs initData and then initReadData.
 */
package com.lannelor.yueke.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.yueke.MainActivity;
import com.lannelor.yueke.R;
import com.lannelor.yueke.util.Common;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class UpdateUserManageActivity extends FinalActivity {

	@ViewInject(id = R.id.yong_title_text_tv)
	TextView yong_title_text_tv;
	@ViewInject(id = R.id.yong_left_text_tv)
	TextView yong_left_text_tv;
	@ViewInject(id = R.id.yong_title_back_button)
	ImageView yong_title_back_button;
	@ViewInject(id = R.id.yong_title_back_button_view, click = "btnTitleBack")
	View yong_title_back_button_view;
	@ViewInject(id = R.id.yong_title_item_button, click = "btnTitleItem")
	Button yong_title_item_button;

	@ViewInject(id = R.id.user_data_username_text, click = "btnShowMessage")
	TextView user_data_username_text;
	@ViewInject(id = R.id.user_data_userschool_text)
	TextView user_data_userschool_text;
	@ViewInject(id = R.id.user_data_classname_text)
	TextView user_data_classname_text;
	@ViewInject(id = R.id.read_data_back)
	ImageView read_data_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The injected view fields are used only after this call, because the setText and
		// setVisibility lines below depend on the layout being set.
		setContentView(R.layout.activity_user_updatedata_manage);
		yong_title_text_tv.setText("个人资料");
		yong_title_back_button.setVisibility(View.VISIBLE);
		yong_title_back_button_view.setVisibility(View.VISIBLE);
		initData();
		initReadData();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void initReadData() {
		String app_read_save = Common.getParam(MainActivity.myIndexActivity,
				"app_read_save");
		// If the setting is null or empty, the screen keeps its layout background and the system
		// brightness.
		if (app_read_save != null && !app_read_save.equals("")) {
			SharedPreferences pre = this.getSharedPreferences("myPreference",
					Activity.MODE_PRIVATE);
			// The defaults are ld 255, which gives full brightness, and alapha 0, which makes the
			// white colour fully transparent.
			int ld = pre.getInt("ld", 255);
			int red = pre.getInt("red", 255);
			int green = pre.getInt("green", 255);
			int blue = pre.getInt("blue", 255);
			int alapha = pre.getInt("alapha", 0);
			read_data_back.setBackgroundColor(Color.argb(alapha, red, green,
					blue));
			changeAppBrightness(ld);
		}

	}

	/** 修改app亮度 */
	public void changeAppBrightness(int brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Maps the 0–255 stored level onto the 0.0–1.0 range of screenBrightness; for example, 128
		// gives about 0.502 and 255 gives 1.0.
		lp.screenBrightness = brightness * (1 / 255.0f);
		getWindow().setAttributes(lp);
	}

	// 初始化数据
	private void initData() {
		user_data_username_text.setText(Common.get(this, "commonUserName"));
		// Commas in the stored list become line breaks, so "A,B" shows as two lines.
		user_data_userschool_text.setText(Common.get(this,
				"commonUserSchoolName").replace(",", "\n"));
		user_data_classname_text.setText(Common.get(this,
				"commonUserClassesName").replace(",", "\n"));
	}

	// 返回上一个activity
	public void btnTitleBack(View view) {
		finish();
	}

	/**
	 * 点击显示系统异常原因
	 * 
	 * @param view
	 */
	public void btnShowMessage(View view) {
		// The message is read through MainActivity.myIndexActivity rather than this activity, and
		// a toast appears only when the message is non-empty.
		String common_common_ex_message = Common.get(
				MainActivity.myIndexActivity, "common_common_ex_message");
		if (common_common_ex_message != null
				&& !common_common_ex_message.equals("")) {
			Toast.makeText(this, common_common_ex_message, Toast.LENGTH_LONG)
					.show();
		}
	}

}
