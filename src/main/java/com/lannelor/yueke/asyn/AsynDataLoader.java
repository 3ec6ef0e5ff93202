/*
 * Asks the server for the newest app version on a worker thread and reports the result to the
 * Handler given in the constructor. loadNewversion throttles calls through the shared timestamp
 * Common.yongversiontime. On every failure the worker resets that timestamp to 0, so a retry is
 * not held back. The worker reads the installed version and the stored user id and token through
 * MainActivity.myIndexActivity. It then sends one message: what 30000 carries a Version, 30001
 * carries the server's message text, and 30002 carries a request-failed text.
 */
package com.lannelor.yueke.asyn;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lannelor.yueke.MainActivity;
import com.lannelor.yueke.bean.Version;
import com.lannelor.yueke.util.Common;
import com.lannelor.yueke.util.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class AsynDataLoader {
	private Handler handler;
	public AsynDataLoader(Handler handler) {
		this.handler = handler;
	}
	public AsynDataLoader() {
	}
	private LoaderNewversionThread newversionthread;
	
	//异步加载系统新版本，多线程处理
	public void loadNewversion() {
		try{
			long newzxqgversiontime = System.currentTimeMillis();
			// A new check starts only on the first call or once more than 3000 ms have passed
			// since the last started one. For example, after a start at t, calls up to t+3000 are
			// ignored and a call at t+3001 starts a new check.
			if (Common.yongversiontime == 0 || newzxqgversiontime > (Common.yongversiontime + 3000)) {
				Common.yongversiontime = newzxqgversiontime;
				newversionthread = new LoaderNewversionThread();
				newversionthread.start();
			}
		}catch(Exception e){
			Log.e("HDD", "AsynDataLoader 版本更新"+e.toString());
		}
	}
	
	private class LoaderNewversionThread extends Thread {
		//构造方法
		public LoaderNewversionThread(){
			super();
		}
		@Override
		public void run() {
			Message msg = new Message();
			try {
				String url = Common.getNewversion;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("appkey", "student_app_new");
				map.put("os", "android");
				PackageManager packageManager = MainActivity.myIndexActivity.getPackageManager();
			    PackageInfo packInfo = packageManager.getPackageInfo(MainActivity.myIndexActivity.getPackageName(),0);
			    // The dotted version name is turned into an integer by deleting the dots, so
			    // "1.2.3" becomes 123. A name with any other non-digit character makes parseInt
			    // throw, and the outer catch reports 30002.
			    int oldV = Integer.parseInt(packInfo.versionName.replace(".", "").trim());
			    map.put("versionCode", oldV +"");
			    map.put("userCode", Common.get(MainActivity.myIndexActivity, "commonUserId"));
			    map.put("xy_token", Common.get(MainActivity.myIndexActivity, "commonApiAuthToken"));
				String responseData = Common.httpPostDataNew(url,map,Common.get(MainActivity.myIndexActivity, "commonApiAuthToken"));
				if (StringUtils.isNotEmpty(responseData)) {
					JSONObject json = new JSONObject(responseData);
					// Only rtnCode "0" counts as success. Any other code forwards the server's msg
					// text as a 30001 message and clears the throttle.
					if (!json.getString("rtnCode").equals("0")) {
						msg.what = 30001;
						msg.obj = json.getString("msg");
						Common.yongversiontime = 0;//设置为0 不限制调用
					} else if(StringUtils.isNotEmpty(json.getString("bizData"))){
						JSONObject version = new JSONObject(json.getString("bizData"));
				    	try {
						    Version vs = new Version();
						    vs.setDep(version.getString("updateLog"));
						    vs.setTime("");
						    vs.setUrl(version.getString("apkUrl"));
						    vs.setVersion(version.getString("versionCode"));
						    vs.setIsForced(version.getString("isForced"));
						    // Saves the forced-update flag under app_upgrade_IsForced through
						    // Common.setParam before the Version is handed to the message.
						    Common.setParam(MainActivity.myIndexActivity, "app_upgrade_IsForced",vs.getIsForced());
							msg.what = 30000;
							msg.obj = vs;
						} catch (Exception e) {
							e.printStackTrace();
							msg.what = 30001;
							msg.obj = "目前为最新版本";
							Common.yongversiontime = 0;//设置为0 不限制调用
						}
					}else{
						msg.what = 30001;
						msg.obj = json.getString("msg");
						Common.yongversiontime = 0;//设置为0 不限制调用
					}
				} else {
					msg.what = 30002;
					msg.obj = "请求失败";
					Common.yongversiontime = 0;//设置为0 不限制调用
				}
			} catch (Exception e) {
				msg.what = 30002;
				msg.obj = "请求失败";
				Common.yongversiontime = 0;//设置为0 不限制调用
				e.printStackTrace();
			}finally{
				// Sending in finally means every branch, including the exception path, delivers
				// the what and obj it set.
				handler.sendMessage(msg);
			}
		}
	}
}
