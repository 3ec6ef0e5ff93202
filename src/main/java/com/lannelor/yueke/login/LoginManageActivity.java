/*
 * Login screen hosted inside a NotInActivityGroup parent: it collects a student name and exam
 * number and hands them, with the device ID as token, to AsynUserLoader. The loader answers
 * through handler, where 2000 means success and 2001 failure with a message in msg.obj. Success,
 * the title back button and the hardware back key all set app_no_load_goto to "1", start
 * MainActivity and tear down the parent group. Two layout listeners hide the agreement text while
 * the soft keyboard takes screen space. onCreate stores the device ID under commonUserImei, and
 * login reads that key back as the token.
 */
package com.lannelor.yueke.login;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.yueke.MainActivity;
import com.lannelor.yueke.R;
import com.lannelor.yueke.asyn.AsynUserLoader;
import com.lannelor.yueke.bean.User;
import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.StringUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class LoginManageActivity extends FinalActivity 
{
	
	@ViewInject(click="btnTitleBack",id = R.id.yong_title_back_button_view)View yong_title_back_button_view;
	@ViewInject(id = R.id.yong_title_back_button)ImageView yong_title_back_button;
	@ViewInject(id = R.id.yong_title_text_tv)TextView yong_title_text_tv;//顶部TextView
	
	@ViewInject(id = R.id.userid)EditText edit_userid;//学生姓名EditText
	@ViewInject(id = R.id.userno)EditText edit_userno;//考号EditText
	@ViewInject(click="login",id = R.id.login)Button btn_login;//登录按钮
	@ViewInject(click="btnClauseItem",id=R.id.no_bottom_text)TextView  no_bottom_text;//协议
	
	
	public AsynUserLoader myAsynUserLoader = null;
	
	private Context context;
	private String userid,userno;
	private User user;
	private ProgressDialog dialog;
	
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {               
			case 2000://登录成功
				if (dialog!=null) dialog.dismiss();
				Common.setUserParam( LoginManageActivity.this, "app_no_load_goto","1");
				Intent intent1 = new Intent();
				intent1.setClass(LoginManageActivity.this, MainActivity.class);
				startActivity(intent1);
				// Relies on this activity always running inside a NotInActivityGroup; removing its
				// children and finishing it closes the whole login flow.
				NotInActivityGroup parentActivity=(NotInActivityGroup) getParent();
				parentActivity.getLocalActivityManager().removeAllActivities();
				parentActivity.finish();
				break;
			case 2001://登录失败
				if (dialog!=null) dialog.dismiss();//关闭窗口
				// On failure msg.obj must be non-null, since its text is shown as the toast.
				Toast.makeText(context, msg.obj.toString(),Toast.LENGTH_LONG).show();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notin_manage_login);//引用布局
		context = this;
		yong_title_text_tv.setText("登录");
		yong_title_back_button.setVisibility(View.VISIBLE);
		yong_title_back_button_view.setVisibility(View.VISIBLE);
		
		Common.setUserParam(this, "commonUserImei", backUnique());
		Common.setUserParam(this, "RememberTheUserName", "1");
		
		// The name field is prefilled from commonUserLoginPhone when that value is not empty.
		if(!StringUtils.isEmpty(Common.getParam(this, "commonUserLoginPhone")))
			  edit_userid.setText(Common.getParam(this,"commonUserLoginPhone"));
		
		edit_userid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//获取当前界面可视部分
				Rect r = new Rect();
		        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		        //获取屏幕的高度
		        int screenHeight = getWindow().getDecorView().getRootView().getHeight();
		        //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
		        int heightDifference = screenHeight - r.bottom;
		        // Example: root height 1920 and visible bottom 1920 give 0, so the text shows; an
		        // 800-pixel keyboard moves the bottom to 1120, the difference is 800 and the text
		        // is hidden.
		        if (heightDifference > 0)
		        	no_bottom_text.setVisibility(View.GONE);
    		    else
    			    no_bottom_text.setVisibility(View.VISIBLE);
		        
			}
		});
		
		// Same keyboard check as above, attached through the exam number field.
		edit_userno.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//获取当前界面可视部分
				Rect r = new Rect();
		        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		        //获取屏幕的高度
		        int screenHeight = getWindow().getDecorView().getRootView().getHeight();
		        //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
		        int heightDifference = screenHeight - r.bottom;
		        if (heightDifference > 0)
		        	no_bottom_text.setVisibility(View.GONE);
    		    else
    			    no_bottom_text.setVisibility(View.VISIBLE);
		        
			}
		});
	}
	
	public void btnClauseItem(View v)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_userid.getWindowToken(), 0);//强制隐藏键盘
		imm.hideSoftInputFromWindow(edit_userno.getWindowToken(), 0);//强制隐藏键盘
		
		// The keyboard is hidden first; the clause screen is then started as a child of the parent
		// group under the id "ClauseActivity".
		Intent intent = new Intent(getParent(), ClauseActivity.class); //启动条款解释界面
		((NotInActivityGroup) getParent()).startChildActivity("ClauseActivity", intent);
	    
	}
	
	public void login(View v)
	{
		userid = edit_userid.getText().toString();//学生姓名
		userno = edit_userno.getText().toString();//准考证号
		
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_userid.getWindowToken(), 0);//强制隐藏键盘
		imm.hideSoftInputFromWindow(edit_userno.getWindowToken(), 0);//强制隐藏键盘
		
		// Both fields must be non-empty; otherwise only a toast is shown and nothing is sent.
		if (StringUtils.isNotEmpty(userid) && StringUtils.isNotEmpty(userno))
		{
			user = new User();
			user.setUserid(userid);
			user.setUserno(userno);
			user.setToken(Common.get(this, "commonUserImei"));
			
			// The dialog stays up until the handler gets a result or the user goes back.
			dialog = ProgressDialog.show(this, "", "正在进行登录验证......");
			// The loader is created on the first attempt and reused for later ones with the same
			// handler.
			if (myAsynUserLoader==null) myAsynUserLoader = new AsynUserLoader(context, handler);
			myAsynUserLoader.loginUser(user);
		}
		else
		{
			Toast.makeText(this, "请填写正确的学生姓名和学生考号", Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();//重载方法
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		System.gc();//清理内存
	}
	
	public void btnTitleBack(View v)//返回
	{
		// Leaving here repeats the handler's success path, so closing the login screen without
		// signing in still lands on MainActivity with app_no_load_goto set to "1".
		if (dialog!=null) dialog.dismiss();
		
		no_bottom_text.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_userid.getWindowToken(), 0);//强制隐藏键盘
		imm.hideSoftInputFromWindow(edit_userno.getWindowToken(), 0);//强制隐藏键盘
		
		Common.setUserParam( LoginManageActivity.this, "app_no_load_goto","1");
		Intent intent1 = new Intent();
		intent1.setClass(LoginManageActivity.this, MainActivity.class);
		startActivity(intent1);
		NotInActivityGroup parentActivity=(NotInActivityGroup) getParent();
		parentActivity.getLocalActivityManager().removeAllActivities();
		parentActivity.finish();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)//点击返回键
	{
		boolean flag=false;
		switch(keyCode)//判断是否为返回键
		{
			case KeyEvent.KEYCODE_BACK:
			
				// While the progress dialog is showing, the first back press only dismisses it; a
				// second press leaves the screen.
				if (dialog!=null && dialog.isShowing()) dialog.dismiss();//关闭窗口
				else
				{
					no_bottom_text.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_userid.getWindowToken(), 0);//强制隐藏键盘
					imm.hideSoftInputFromWindow(edit_userno.getWindowToken(), 0);//强制隐藏键盘
					
					Common.setUserParam( LoginManageActivity.this, "app_no_load_goto","1");
					Intent intent = new Intent();
					intent.setClass(LoginManageActivity.this, MainActivity.class);
					startActivity(intent);
					NotInActivityGroup parentActivity=(NotInActivityGroup) getParent();
					parentActivity.getLocalActivityManager().removeAllActivities();
					parentActivity.finish();
				}
			break;
			default:
				flag=super.onKeyDown(keyCode, event);
				break;
		}
		// flag stays false for the back key even when it was handled; only other keys return the
		// superclass result.
		return flag;
	}
	
	/**
	 * Returns the TelephonyManager device ID, which onCreate stores and login sends as the user's
	 * token.
	 */
	private String backUnique()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
	}

}
