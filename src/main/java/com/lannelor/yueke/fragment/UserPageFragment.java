/*
 * Shows the signed-in user's name, school and round avatar from stored preferences, and routes
 * taps to profile editing, help, about and logout screens. onCreateView injects the views, fills
 * them once through initData, then registers a receiver for "UpdateUserData" broadcasts that
 * refreshes the same views until onDestroy unregisters it. showUserImg serves both paths, drawing
 * the avatar from the AvatarLoader cache or starting a load into the ImageView. Logout asks for
 * confirmation, clears the stored user id, number and token, finishes the main activity and
 * restarts at the splash screen.
 */
package com.lannelor.yueke.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannelor.yueke.MainActivity;
import com.lannelor.yueke.R;
import com.lannelor.yueke.SplishActivity;
import com.lannelor.yueke.asyn.AsynUserLoader;
import com.lannelor.yueke.asyn.AvatarLoader;
import com.lannelor.yueke.setting.ReadActivity;
import com.lannelor.yueke.setting.SettingAboutManageActivity;
import com.lannelor.yueke.setting.UpdateUserManageActivity;
import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.FileUtils;
import com.lannelor.yueke.util.StringUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class UserPageFragment extends Fragment{
	
	@ViewInject(id = R.id.yong_title_text_tv)TextView yong_title_text_tv;
	@ViewInject(id = R.id.me_portrait)ImageView me_portrait;
	@ViewInject(id = R.id.me_name)TextView me_name;
	@ViewInject(id = R.id.me_name2)TextView me_name2;
	
	/**
	 * The click attribute binds a layout's clicks to the public method of that name below, so both
	 * this card and card_layout_userdata open the profile editor.
	 */
	@ViewInject(click="card_layout_userdata",id = R.id.card_layout_one)RelativeLayout card_layout_one;
	@ViewInject(click="card_layout_userdata",id = R.id.card_layout_userdata)RelativeLayout card_layout_userdata;//个人信息
	@ViewInject(click="btnSettingHelp",id=R.id.layout_setting_help)RelativeLayout layout_setting_help;//使用帮助
	@ViewInject(click="btnSettingAbout",id=R.id.layout_setting_about)RelativeLayout layout_setting_about;//关于我们
	@ViewInject(click="btnSettingExit",id=R.id.setting_exit_btn)Button setting_exit_btn;
	
	
	public AsynUserLoader myAsynUserLoader = null;
	private AvatarLoader mAvatarLoader = null;
	private Context context = null;
	
	private String portraitUrl = null;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View view=inflater.inflate(R.layout.tab_userpage, container, false);
		// Injection must run before any annotated field is touched; initData and the title text
		// depend on it.
		FinalActivity.initInjectedView(this, view);
		yong_title_text_tv.setText("我的");
		initData();
		registeredBroadcast();
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}
	
	/**
	 * The receiver stays registered from view creation until onDestroy, so the views it updates
	 * are refreshed even while another screen is in front.
	 */
	public void registeredBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("UpdateUserData");             //添加需要监听的广播类型
	    filter.setPriority(1);
		getActivity().registerReceiver(receiver, filter);       //注册广播
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	 // Only the school gets a placeholder here. An empty user name is set as is, unlike in
	    	 // initData.
	    	 if (intent.getAction().equals("UpdateUserData"))
	    	 {
	    		 me_name.setText(Common.get(context, "commonUserName"));
	    		 showUserImg();
	    		 String strResume = Common.get(context, "commonUserSchoolName");//读取所属学校
	    	     if (StringUtils.isEmpty(strResume)) strResume = "还没有所属学校";
	    		 me_name2.setText(strResume);
	    	 }
	     }
	};
	
	private void initData()
	{
		// The click handlers and the avatar load use this field, so initData must run before any
		// of them.
		context = getActivity();
		
		String strUserName = Common.get(context, "commonUserName");
	    // A missing or empty name shows a fixed placeholder; the school line below does the same.
	    if (StringUtils.isEmpty(strUserName)) strUserName = "无名英雄";
		me_name.setText(strUserName);
		
		showUserImg();
		
		String strResume = Common.get(context, "commonUserSchoolName");//读取所属学校
	    if (StringUtils.isEmpty(strResume)) strResume = "还没有所属学校";
		me_name2.setText(strResume);
	}
	
	public void showUserImg()
	{
		// The URL is read through MainActivity.myIndexActivity, not this fragment's context; an
		// empty URL leaves whatever image is already shown.
		portraitUrl = Common.get(MainActivity.myIndexActivity, "commonUserPortrait");
		if (StringUtils.isNotEmpty(portraitUrl))
		{
			// Created once and reused so its cache survives repeated refreshes from the broadcast.
			if(mAvatarLoader == null)
				mAvatarLoader = new AvatarLoader();
			
			// On a cache miss the loader fills me_portrait itself; on a hit the bitmap is rounded
			// and set right away.
			Bitmap mResource = mAvatarLoader.getBitmapFromCache(portraitUrl);
			if (mResource == null)
			{
				mAvatarLoader.loadImage2(context, portraitUrl, me_portrait,false);
			}
			else
			{
				mResource = FileUtils.toRoundBitmap(mResource);
				me_portrait.setImageBitmap(mResource);
			}
			
		}
	}

	public void card_layout_userdata(View v){
		
		Intent intent = new Intent(context, UpdateUserManageActivity.class);
		startActivity(intent);
	}
	
	public void btnSettingHelp(View v){
		
		Intent intent = new Intent(context, ReadActivity.class);
		startActivity(intent);
	}
	
	public void btnSettingAbout(View v){
		
		Intent intent = new Intent(context, SettingAboutManageActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Only the positive button logs out; the negative button has no listener and just closes the
	 * dialog.
	 */
	public void btnSettingExit(View v){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("您确定要登出吗?");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
	        		  
	        		  // Only these three keys are removed, so the stored name, school and portrait
	        		  // stay in place for the next session.
	        		  Common.removePreference(context, "commonUserId");
	        		  Common.removePreference(context, "commonUserNo");
	        		  Common.removePreference(context, "commonApiAuthToken");
	        		  // Any exception in these steps is printed and the remaining steps are
	        		  // skipped, so the splash screen may not start.
	        		  MainActivity.myIndexActivity.finish();
	        		  Common.setUserParam(MainActivity.myIndexActivity, "app_is_login_show", "1");
	        		  Intent intent = new Intent(context, SplishActivity.class);
	        		  // NEW_TASK with CLEAR_TOP starts the splash screen even though the main
	        		  // activity was just finished.
	        		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);//关闭这个Activity以上的所有的Activity
	        		  startActivity(intent);
	        		  
	        	}catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}
			}
		});
		builder.setNegativeButton("取消", null);
		AlertDialog alert = builder.create();
		alert.show();
		
	}

}
