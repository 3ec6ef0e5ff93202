/*
 * Logs a user in on a background thread and reports the outcome to the caller's Handler as one
 * Message. loginUser throttles repeated calls through a timestamp shared in Common, then starts a
 * thread that sends a GET with the user's id, number and OS. On a success code it stores the
 * returned student id, token and profile fields through Common's setters using the given Context.
 */
package com.lannelor.yueke.asyn;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lannelor.yueke.bean.User;
import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 线程异步登录用户
 */
public class AsynUserLoader {
	private Context context = null;
	private Handler handler;
	private LoaderLoginThread loaderLoginThread;

	public AsynUserLoader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	public AsynUserLoader(Handler handler) {
		this.handler = handler;
	}
	
	public AsynUserLoader() {
	}

	/**
	 * 登陆异步线程
	 * 
	 * @param user
	 */
	public void loginUser(User user) {
		long newektoclicktime = System.currentTimeMillis();
		// Calls within 500 ms of the last accepted one are dropped and send no message: accepted
		// at 1000, a call at 1500 is ignored and one at 1501 starts a thread. The timestamp is
		// static, so the window spans all instances.
		if ((Common.yongclicktime == 0) || (newektoclicktime > (Common.yongclicktime + 500L))) {
			Common.yongclicktime = newektoclicktime;
			loaderLoginThread = new LoaderLoginThread(user);
			loaderLoginThread.start();
		}
	}
	
	private class LoaderLoginThread extends Thread {
		/**
		 * what 2000 means success; 2001 means failure, with a text in obj.
		 */
		private Message msg = new Message();
		private User user;//登录用户的内容
		
		public LoaderLoginThread(User user) {
			this.user = user;
		}

		public void run() {
			try {
				String url=Common.userLogin;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", user.getUserid());
				map.put("testNumber", user.getUserno());
				map.put("os", "android");
				String responseData = Common.httpRequestForServerByGet(url,map);
				if (StringUtils.isNotEmpty(responseData)) {
					try {
						JSONObject jsonObj = new JSONObject(responseData);
						String code = jsonObj.getString("rtnCode");// 获取返回码
						if (StringUtils.isNotEmpty(code)) {
							// Both 0 and 200 count as success; any other code forwards the
							// server's msg text.
							if ("0".equals(code) || "200".equals(code)) {
								String strResultData = jsonObj.getString("bizData");
								// bizData is parsed as its own JSON object; a missing studentId or
								// access_token throws into the catch below, which reports failure.
								JSONObject jsonObj2 = new JSONObject(strResultData);
								Common.setUserParam(context, "commonUserId", jsonObj2.getString("studentId"));
								Common.setParam(context, "commonUserId",jsonObj2.getString("studentId"));
								Common.setParam(context, "commonUserNo",user.getUserno());
								Common.setParam(context, "commonUserName",user.getUserid());
								Common.setParam(context, "commonUserPortrait","");
								Common.setParam(context, "commonUserSex","");
								Common.setParam(context, "commonUserSchoolID","");
								// isNull is true for a missing key or an explicit JSON null, and
								// either case stores an empty string.
								if(jsonObj2.isNull("schoolName")){
									Common.setParam(context, "commonUserSchoolName","");
								}else{
									Common.setParam(context, "commonUserSchoolName",jsonObj2.getString("schoolName"));
								}
								if(jsonObj2.isNull("classesName")){
									Common.setParam(context, "commonUserClassesName","");
								}else{
									Common.setParam(context, "commonUserClassesName",jsonObj2.getString("classesName"));
								}
								Common.setParam(context, "commonUserSubject","");
								Common.setParam(context, "commonUserXd","");
								Common.setParam(context, "commonApiAuthToken",jsonObj2.getString("access_token"));
								Common.setParam(context, "commonUserPhone",user.getUserid());
								Common.setParam(context, "commonUserResume","");
								msg.what = 2000;
							} else {
								msg.what = 2001;
								msg.obj = jsonObj.getString("msg");
							}
						}
					} catch (Exception e) {
						Log.e("HDD", "登录JSON异常" + e.getMessage());
						msg.what = 2001;
						msg.obj = "登录失败";
					}

				} else {
					msg.what = 2001;
					msg.obj = "登录失败";
				}
			} catch (Exception e) {
				Log.e("HDD", "登陆异常" + e.getMessage());
				msg.what = 2001;
				msg.obj = "登录失败";
			} finally {
				// Sent in finally so every path reaches the Handler; if rtnCode was empty no
				// branch set what, so it arrives as 0.
				handler.sendMessage(msg);
			}
		}
	}
}
