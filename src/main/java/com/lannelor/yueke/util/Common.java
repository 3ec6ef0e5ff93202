/*
 * Shared constants and static helpers for the app. The constants are preference key names,
 * endpoint URLs built on one base address, and integer codes for activity results and handler
 * messages. The HTTP helpers send form, JSON, multipart or hand-built upload requests and return
 * the reply body as text, or "" on failure. The preference helpers all use the single file
 * PREFS_NAME. Per-user values are stored under the stored user id followed by the key, so
 * COMMON_USER_ID must be saved with setUserParam before setParam, get or removePreference can
 * reach that user's entries. The debug helpers write to Log, and the HTTP helpers use debugE for
 * both failures and results.
 */
package com.lannelor.yueke.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * 常量类
 */
public class Common {
	
	/**
	 * Read once, when the class is initialised, from the system property yueke.api.url, falling
	 * back to the default. Setting the property after this class has loaded changes neither this
	 * value nor the endpoint constants built from it.
	 */
	public static final String SERVER_API_URL = System.getProperty("yueke.api.url", "https://edu-api.example");// API服务器, 可由设置 yueke.api.url 指定
	/**
	 * Fixed at class initialisation as the base address plus "/ptVersion". The login endpoint
	 * below is built the same way.
	 */
	public static final String getNewversion = SERVER_API_URL+ "/ptVersion";//获取最新版本
	public static final String userLogin = SERVER_API_URL+ "/anonymous/getAccessTokenByNameAndTestnumber";//系统用户登陆
	/**
	 * Every preference helper in this class opens this one file with mode 0, which is
	 * Context.MODE_PRIVATE.
	 */
	public static final String PREFS_NAME = "yuekePreference";// 保存文件的名字
	/**
	 * This key is stored and read without a prefix. Its value becomes the prefix of every per-user
	 * key written by setParam and read by get.
	 */
	public static final String COMMON_USER_ID = "commonUserId";// 保存用户ID
	public static final String COMMON_USER_NAME = "commonUserName";// 保存用户姓名
	public static final String COMMON_USER_CLASSESNAME = "commonUserClassesName";// 保存用户班级名称
	public static final String COMMON_USER_NEWVERSION_TIME = "commonUserNewVersionTime";// 保存用户检测版本时间
	
	public static final String COMMON_API_AUTH_TOKEN = "commonApiAuthToken";// 安全认证令牌
	public static final String COMMON_USER_EMAIL = "commonUserEmail";//邮箱
	public static final String COMMON_USER_IMEI = "commonUserImei";//手机IMEI编号
	public static final String RememberTheUserName = "RememberTheUserName";// 记住用户名
	public static final String COMMON_USER_LOGINPHONE = "commonUserLoginPhone";// 保存用户登陆手机号
	public static final String COMMON_USER_NO = "commonUserNo";//用户编号
	public static final String COMMON_USER_PHONE = "commonUserPhone";//用户手机号
	public static final String COMMON_USER_RESUME = "commonUserResume";
	public static final String COMMON_USER_SCHOOLID = "commonUserSchoolID";
	public static final String COMMON_USER_SCHOOLNAME = "commonUserSchoolName";
	public static final String COMMON_USER_SEX = "commonUserSex";//用户性别
	public static final String COMMON_USER_SUBJECT = "commonUserSubject";//用户科目
	public static final String COMMON_USER_XD = "commonUserXd";
	public static final String COMMON_USER_PORTRAIT = "commonUserPortrait";
	
	// 相册
	public static final int IMAGE_RESULT_CODE_CAMERA = 10001;// 相机
	/**
	 * Gallery, camera and crop use the request codes 10000, 10001 and 10005, all distinct from one
	 * another.
	 */
	public static final int IMAGE_RESULT_CODE_XIANGCe = 10000;// 相册
	/**
	 * Crop output sizes come in X/Y pairs: 400x400 is square, and 600x400 is a 3:2 frame.
	 */
	public static final int IMAGE_RESULT_CODE_BGZOOM_X = 400;//用户背景图片修剪的XY
	public static final int IMAGE_RESULT_CODE_BGZOOM_Y = 400;
	public static final int IMAGE_RESULT_CODE_BACKGROUPZOOM_X = 600;//群背景图片修剪的XY
	public static final int IMAGE_RESULT_CODE_BACKGROUPZOOM_Y = 400;
	public static final int IMAGE_RESULT_CODE_CHATBGZOOM_X = 600;//聊天背景图片修剪的XY
	public static final int IMAGE_RESULT_CODE_CHATBGZOOM_Y = 600;
	public static final int IMAGE_RESULT_CODE_PHOTOZOOM_X = 200;//修剪图片的XY
	public static final int IMAGE_RESULT_CODE_PHOTOZOOM_Y = 200;
	public static final int IMAGE_RESULT_CODE_PHOTOZOOM_X1 = 100;//修剪图片的XY
	public static final int IMAGE_RESULT_CODE_PHOTOZOOM_Y1 = 100;
	public static final int IMAGE_RESULT_CODE_PHOTOZOOM = 10005;// 修剪
	/**
	 * Ratio selectors take the values 1, 2 and 3. IMAGE_UNSPECIFIEDNUM below is also 3.
	 */
	public static final int IMAGE_RESULT_CODE_ZOOM_CHATBG_1_Y = 1;//定义图片修剪XY比例 聊天背景
	public static final int IMAGE_RESULT_CODE_ZOOM_Proportion_1_Y = 2;//定义图片修剪XY比例 一比1
	public static final int IMAGE_RESULT_CODE_ZOOM_Proportion_2_Y = 3;//定义图片修剪XY比例 一比2
	public static final int IMAGE_UNSPECIFIEDNUM = 3;//选择图片比例
	public static final String IMAGE_UNSPECIFIED = "image/*";//照片类型
	/**
	 * A second set of camera, gallery and crop codes, 40004 to 40006, separate from the 1000x set
	 * above.
	 */
	public static final int IMAGE_RESULT_XIANGJI = 40004;// 相机
	public static final int IMAGE_RESULT_XIANGCE = 40005;// 相册
	public static final int IMAGE_RESULT_ZOOM = 40006;// 修剪
	
	//扫一扫 返回码
	public static final int CardQrCodeResultCode = 3000000;
	//移除了聊天联系人
	public static final int ContacterChanged = 30003;
	
	// handlercode
	public static final int yongHttpContinuousOperation = 2007;// 连续操作
	/**
	 * Handler message codes, mostly in the 2000 range. Each value in this group is distinct, so a
	 * switch over them has no overlapping cases.
	 */
	public static final int yongHttpRequestTimer = 2029;// 请求定时
	public static final int yongHttpRequestSuccess = 2000;// 请求成功
	public static final int yongHttpRequestError = 2001;// 请求失败
	public static final int yongHttpRequestErrorStatus = 2002;// 内容发布状态
	public static final int yongHttpRequestWarning = 2003;// 请求警告
	public static final int yongHttpRequestNoData = 2004;// 没有数据
	public static final int yongHttpRequestSuccessPager = 2008;// 请求成功分页
	public static final int yongHttpUserBackground = 2009;// 背景设置
	public static final int yongHttpUserPortrait = 2010;// 头像设置
	public static final int yongHttpRequestErrorExist = 2012;// 已存在
	public static final int yongHttpLikUploadSuccess = 2013;// 上传成功
	public static final int yongHttpLikUploadError = 2014;// 上传失败
	public static final int yongHttpUserRequestSuccess = 2017;// 用户请求数据成功
	public static final int yongHttpUserRequestError = 2018;// 用户请求数据失败
	public static final int yongHttpUserRequestNoData = 2020;// 用户没有数据
	public static final int yongHttpRequestBlocUserSuccess = 2036;// 请求群用户成功
	public static final int yongHttpUserOneRequestSuccess = 2040;// 用户请求数据成功
	public static final int yongHttpUserOneRequestError = 2041;// 用户请求数据失败
	public static final int yongHttpUserOneRequestNoData = 2042;// 用户没有数据
	public static final int yongHttpRequestDeleteSuccess = 2043;// 请求数据成功
	public static final int yongHttpRequestDeleteError = 2044;// 请求数据失败
	public static final int yongHttpRequestSuccessLocal = 2045;// 请求数据成功
	public static final int yongHttpRequestSuccessExceed = 2046;// 超出范围或者超出行数
	
	public static final int yongHttpCodeRequestSuccess = 2015;// 二维码请求成功
	public static final int yongHttpCodeRequestError = 2016;// 二维码请求失败
	/**
	 * Unlike the neighbouring strings, this one is not final, so any class can reassign it at run
	 * time.
	 */
	public static String com_lannelor_yong_frame_user_overdue="com.lannelor.songqiao.frame.user.overdue";// 广播请求登录时，用于标记参数
	public static final String com_lannelor_yong_broadcast_permission = "com.lannelor.yueke.permission.BROADCAST";// Android 13 以前, 只有持有它的本应用(和系统)的广播才能送到页面的接收器
	
	
	//获取版本
	public static final int getNewVersionOK = 30000;
	/**
	 * Codes 30000 to 30003 for the outcomes of a version check.
	 */
	public static final int getNewVersionN = 30001;
	public static final int getNewVersionF = 30002;
	public static final int getNewVersionS = 30003;
	
	// 连续操作的时间记录
	public static long yongclicktime = 0;// 上传内容，请求列表按钮连续操作时间
	/**
	 * These timestamps are mutable statics, start at 0, and are shared by the whole process.
	 * Nothing in this class reads or writes them.
	 */
	public static long yongsearchtime = 0;// 搜索内容，搜索连续操作时间
	public static long yongversiontime = 0;// 获取版本连续操作时间
	public static long yongshowtime = 0;// 图片加载缓存刷新连续操作时间
	
	/**
	 * post request and return String
	 * 
	 * @param url
	 * @return
	 */
	public static String httpRequestForServer(String url,
			List<NameValuePair> params) {
		// A fresh QHttpClient is made on every call, so no client object is reused between
		// requests.
		QHttpClient httpClient = new QHttpClient();
		String strResult = "";
		try {
			// If httpPost throws, the failure is only logged, and the method returns "" just as it
			// would for an empty reply.
			strResult = httpClient.httpPost(url, params);
		} catch (Exception e) {
			debugE("\u8bf7\u6c42\u5931\u8d25" + e.getMessage());
		}
		return strResult;
	}

	// 访问网络
	public static String httpRequestForServerByGet(String url,
			HashMap<String, String> headparams) {
		// Delegates to httpGet with "" as the authorization value. The three-argument overload
		// below passes the caller's token instead.
		QHttpClient httpClient = new QHttpClient();
		String strResult = "";
		try {
			strResult = httpClient.httpGet(url, headparams, "");
		} catch (Exception e) {
			debugE("\u8bf7\u6c42\u670d\u52a1\u5668\u5931\u8d25" 
					+ e.getMessage() + "   " + e.toString() + "   "
					+ e.getCause());
			e.printStackTrace();
		}
		return strResult;
	}

	// 安全认证 访问网络
		public static String httpRequestForServerByGet(String url,
				HashMap<String, String> headparams, String strAuthorization) {
			// Same flow as the two-argument overload, but the caller's authorization string goes
			// straight to httpGet.
			QHttpClient httpClient = new QHttpClient();
			String strResult = "";
			try {
				strResult = httpClient.httpGet(url, headparams,
						strAuthorization);
			} catch (Exception e) {
				debugE("\u8bf7\u6c42\u670d\u52a1\u5668\u5931\u8d25" 
						+ e.getMessage() + "   " + e.toString() + "   "
						+ e.getCause());
				e.printStackTrace();
			}
			return strResult;
		}
		
	// 访问网络 传输json
	public static String httpPostBodyNew(String urlString,String strBody,String strAuthorization) {
		// Stays "" unless the server answers 200, so a non-200 status and an exception give the
		// caller the same result.
		String strResult = "";
		StringBuilder sb = new StringBuilder();
		try {
			// The body is sent as UTF-8 text, matching the charset named in the Content-Type
			// header below.
			StringEntity stringEntity = new StringEntity(strBody, "UTF-8");

			HttpPost post = new HttpPost(urlString);
			post.setHeader("Content-Type","application/json;charset=utf-8");	//请求内容是json格式
			// "Bearer " is always prepended here, unlike httpPostDataNew, which first checks for
			// an existing prefix. A token of "abc" is sent as "Bearer abc".
			post.setHeader("Authorization","Bearer "+strAuthorization);		//认证令牌
			post.setEntity(stringEntity);
			DefaultHttpClient dhc = new DefaultHttpClient();
			HttpResponse getResponse = dhc.execute(post);
			// Any status other than 200 skips reading the entity and falls through to log and
			// return "".
			if (getResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity getdHttpEntity = getResponse.getEntity();
				InputStream is = getdHttpEntity.getContent();
				// The InputStreamReader has no charset argument, so the platform default charset
				// is used, which on Android is UTF-8.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String str = null;
				// readLine drops line terminators, and the lines are appended without separators,
				// so a reply of "a\nb" becomes "ab".
				while ((str = reader.readLine()) != null) {
					sb.append(str);
				}
				strResult = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			debugE("\u8bf7\u6c42\u5931\u8d25" + e.getMessage());
			// The early return skips the result log below, so only the failure message is written.
			return "";
		}
		// Successful results are logged at error level through debugE.
		debugE("\u8bf7\u6c42\u7ed3\u679c" + strResult);
		return strResult;
	}
	
	
	// 带认证令牌的表单请求
	public static String httpPostDataNew(String urlString,
			Map<String, String> params, String strAuthorization) {
		String strResult = "";
		StringBuilder sb = new StringBuilder();
		try {
			// 请求数据
			MultipartEntity mpEntity = new MultipartEntity();
			// A null or empty map adds no text parts. Each remaining value is wrapped as a UTF-8
			// StringBody under its key.
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBody par = new StringBody(entry.getValue(), Charset.forName("UTF-8"));
					mpEntity.addPart(entry.getKey(), par);
				}
			}

			HttpPost post = new HttpPost(urlString);
			// A null strAuthorization throws NullPointerException here, which the catch below
			// turns into "" before any request is sent. An empty string sends no Authorization
			// header at all.
			if (!strAuthorization.equals(""))
			{
				// The check is case-sensitive. "abc" becomes "Bearer abc", while "Bearer abc" is
				// left unchanged.
				if(!strAuthorization.startsWith("Bearer"))
				{
					strAuthorization = "Bearer " + strAuthorization;
				}
				post.setHeader("Authorization", strAuthorization);		//认证令牌
			}
			post.setEntity(mpEntity);
			DefaultHttpClient dhc = new DefaultHttpClient();
			HttpResponse getResponse = dhc.execute(post);
			if (getResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity getdHttpEntity = getResponse.getEntity();
				InputStream is = getdHttpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String str = null;
				while ((str = reader.readLine()) != null) {
					sb.append(str);
				}
				strResult = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			debugE("\u4e0a\u4f20\u8bf7\u6c42\u5931\u8d25" + e.getMessage());
			return "";
		}
		debugE("\u4e0a\u4f20\u7ed3\u679c" + strResult);
		return strResult;
	}
	
		// 带文件上传访问服务器
	public static String httpPostDataAndFile(String urlString,
			Map<String, String> params, String filepath, String fileParamName) {
		String strResult = "";
		StringBuilder sb = new StringBuilder();
		try {
			// 请求数据
			MultipartEntity mpEntity = new MultipartEntity();
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBody par = new StringBody(entry.getValue(), Charset.forName("UTF-8"));
					mpEntity.addPart(entry.getKey(), par);
				}
			}
			// 文件
			if (StringUtils.isNotEmpty(filepath)) {
				FileBody file = new FileBody(new File(filepath));
				mpEntity.addPart(fileParamName, file);
			}

			HttpPost post = new HttpPost(urlString);
			post.setEntity(mpEntity);
			// A new DefaultHttpClient is created for each upload, so no connection state is shared
			// between calls.
			HttpResponse response = new DefaultHttpClient().execute(post);
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				HttpEntity getdHttpEntity = response.getEntity();
				InputStream is = getdHttpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String str = null;
				while ((str = reader.readLine()) != null) {
					sb.append(str);
				}
				strResult = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			debugE("\u4e0a\u4f20\u8bf7\u6c42\u5931\u8d25" + e.getMessage());
			return "";
		}
		debugE("\u4e0a\u4f20\u7ed3\u679c" + strResult);
		return strResult;
	}

	// 带文件上传访问服务器
	public static String httpPostDataAndFile(String urlString,
			Map<String, String> params, String filepath, String fileParamName, String filepath2, String fileParamName2) {
		// Returns "" on a non-200 status or on any exception, including a file that cannot be
		// opened.
		String strResult = "";
		StringBuilder sb = new StringBuilder();
		try {
			// 请求数据
			MultipartEntity mpEntity = new MultipartEntity();
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBody par = new StringBody(entry.getValue(), Charset.forName("UTF-8"));
					mpEntity.addPart(entry.getKey(), par);
				}
			}
			// 文件
			if (StringUtils.isNotEmpty(filepath)) {
				FileBody file = new FileBody(new File(filepath));
				mpEntity.addPart(fileParamName, file);
			}
			// 文件
			if (StringUtils.isNotEmpty(filepath2)) {
				FileBody file2 = new FileBody(new File(filepath2));
				mpEntity.addPart(fileParamName2, file2);
			}
			HttpPost post = new HttpPost(urlString);
			post.setEntity(mpEntity);
			HttpResponse response = new DefaultHttpClient().execute(post);
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				HttpEntity getdHttpEntity = response.getEntity();
				InputStream is = getdHttpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String str = null;
				while ((str = reader.readLine()) != null) {
					sb.append(str);
				}
				strResult = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			debugE("\u4e0a\u4f20\u8bf7\u6c42\u5931\u8d25" + e.getMessage());
			return "";
		}
		debugE("\u4e0a\u4f20\u7ed3\u679c" + strResult);
		return strResult;
	}
	
	// 带文件上传访问服务器
	public static String httpPostDataAndFile(String urlString,
			Map<String, String> params, String file0ParamName, String file0filepath, 
			String file1ParamName, String file1filepath, 
			String file2ParamName, String file2filepath, 
			String file3ParamName, String file3filepath, 
			String file4ParamName, String file4filepath, 
			String file5ParamName, String file5filepath, 
			String file6ParamName, String file6filepath, 
			String file7ParamName, String file7filepath, 
			String file8ParamName, String file8filepath, 
			String file11ParamName, String file11filepath, 
			String file12ParamName, String file12filepath, 
			String file13ParamName, String file13filepath, 
			String file14ParamName, String file14filepath,
			String file15ParamName, String file15filepath,
			String file16ParamName, String file16filepath,
			String file17ParamName, String file17filepath,
			String file18ParamName, String file18filepath) {
		// Unlike the other overloads, each pair here takes the field name first and the path
		// second. The pairs are numbered 0 to 8 and 11 to 18.
		String strResult = "";
		StringBuilder sb = new StringBuilder();
		try {
			// 请求数据
			MultipartEntity mpEntity = new MultipartEntity();
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBody par = new StringBody(entry.getValue(), Charset.forName("UTF-8"));
					mpEntity.addPart(entry.getKey(), par);
				}
			}
			// 文件
			if (StringUtils.isNotEmpty(file0filepath)) {
				FileBody file0 = new FileBody(new File(file0filepath));
				mpEntity.addPart(file0ParamName , file0);
			}
			if (StringUtils.isNotEmpty(file1filepath)) {
				FileBody file1 = new FileBody(new File(file1filepath));
				mpEntity.addPart(file1ParamName , file1);
			}
			if (StringUtils.isNotEmpty(file2filepath)) {
				FileBody file2 = new FileBody(new File(file2filepath));
				mpEntity.addPart(file2ParamName , file2);
			}
			if (StringUtils.isNotEmpty(file3filepath)) {
				FileBody file3 = new FileBody(new File(file3filepath));
				mpEntity.addPart(file3ParamName , file3);
			}
			if (StringUtils.isNotEmpty(file4filepath)) {
				FileBody file4 = new FileBody(new File(file4filepath));
				mpEntity.addPart(file4ParamName , file4);
			}
			if (StringUtils.isNotEmpty(file5filepath)) {
				FileBody file5 = new FileBody(new File(file5filepath));
				mpEntity.addPart(file5ParamName , file5);
			}
			if (StringUtils.isNotEmpty(file6filepath)) {
				FileBody file6 = new FileBody(new File(file6filepath));
				mpEntity.addPart(file6ParamName , file6);
			}
			if (StringUtils.isNotEmpty(file7filepath)) {
				FileBody file7 = new FileBody(new File(file7filepath));
				mpEntity.addPart(file7ParamName , file7);
			}
			if (StringUtils.isNotEmpty(file8filepath)) {
				FileBody file8 = new FileBody(new File(file8filepath));
				mpEntity.addPart(file8ParamName , file8);
			}
			
			
			// The variable names file0 to file7 are reused here, but each sits in its own block,
			// so these parts are separate from those above.
			if (StringUtils.isNotEmpty(file11filepath)) {
				FileBody file0 = new FileBody(new File(file11filepath));
				mpEntity.addPart(file11ParamName , file0);
			}
			if (StringUtils.isNotEmpty(file12filepath)) {
				FileBody file1 = new FileBody(new File(file12filepath));
				mpEntity.addPart(file12ParamName , file1);
			}
			if (StringUtils.isNotEmpty(file13filepath)) {
				FileBody file2 = new FileBody(new File(file13filepath));
				mpEntity.addPart(file13ParamName , file2);
			}
			if (StringUtils.isNotEmpty(file14filepath)) {
				FileBody file3 = new FileBody(new File(file14filepath));
				mpEntity.addPart(file14ParamName , file3);
			}
			if (StringUtils.isNotEmpty(file15filepath)) {
				FileBody file4 = new FileBody(new File(file15filepath));
				mpEntity.addPart(file15ParamName , file4);
			}
			
			if (StringUtils.isNotEmpty(file16filepath)) {
				FileBody file5 = new FileBody(new File(file16filepath));
				mpEntity.addPart(file16ParamName , file5);
			}
			if (StringUtils.isNotEmpty(file17filepath)) {
				FileBody file6 = new FileBody(new File(file17filepath));
				mpEntity.addPart(file17ParamName , file6);
			}
			if (StringUtils.isNotEmpty(file18filepath)) {
				FileBody file7 = new FileBody(new File(file18filepath));
				mpEntity.addPart(file18ParamName , file7);
			}
			
			// The request is sent only after every text and file part has been added to the
			// entity.
			HttpPost post = new HttpPost(urlString);
			post.setEntity(mpEntity);
			DefaultHttpClient dhc = new DefaultHttpClient();
			HttpResponse getResponse = dhc.execute(post);
			int code = getResponse.getStatusLine().getStatusCode();
			if (code == 200) {
				HttpEntity getdHttpEntity = getResponse.getEntity();
				InputStream is = getdHttpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String str = null;
				while ((str = reader.readLine()) != null) {
					sb.append(str);
				}
				strResult = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			debugE("\u4e0a\u4f20\u8bf7\u6c42\u5931\u8d25" + e.getMessage());
			return "";
		}
		debugE("\u4e0a\u4f20\u7ed3\u679c" + strResult);
		return strResult;
	}
	
	
	/**
	 * Builds a multipart/form-data body by hand over HttpURLConnection instead of using
	 * MultipartEntity. The file goes under the field name "file1", and the reply is returned as
	 * text.
	 */
	public static String uploadFileAudioMethod(String uploadFile){
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		String tuoURL="";
		// The split runs outside the try, so a null uploadFile throws NullPointerException to the
		// caller instead of returning "".
		String[] temp = uploadFile.split("/");
		int length=temp.length;
		// The file name is the text after the last "/": "/sdcard/a/rec.amr" gives "rec.amr", and a
		// path with no "/" is used whole.
		String filename=temp[length-1];
		try{
			URL url =new URL(tuoURL);
			HttpURLConnection con=(HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST"); 
			con.setRequestProperty("Connection", "Keep-Alive"); 
			con.setRequestProperty("Charset", "UTF-8"); 
			// The boundary given here must match the "--" + boundary lines written into the body
			// below, or the server cannot split the parts.
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			DataOutputStream ds = new DataOutputStream(con.getOutputStream()); 
			ds.writeBytes(twoHyphens + boundary + end); 
			ds.writeBytes("Content-Disposition: form-data; "
					+ "name=\"file1\";filename=\"" + filename + "\"" + end); 
			// This blank line ends the part headers, so the bytes written next are read as the
			// file content.
			ds.writeBytes(end);   
			
			//取得文件的FileInputStream
			FileInputStream fStream = new FileInputStream(uploadFile); 
			//设置每次写入1024bytes 
			int bufferSize = 1024;
			// The file is copied in chunks of 1024 bytes.
			byte[] buffer = new byte[bufferSize]; 
			
			// Only length1 bytes are written on each pass, so the last, partial chunk is sent
			// without padding.
			int length1 = -1;
			//从文件读取数据至缓冲区 
			while ((length1 = fStream.read(buffer)) != -1) { 
				//将资料写入DataOutputStream中 
				ds.write(buffer, 0, length1); 
			}
			ds.writeBytes(end); 
			// The closing delimiter is "--*****--" followed by CRLF, which marks the end of the
			// multipart body.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end); 
			
			//关闭流对象 
			fStream.close();
			//从返回的输入流读取响应信息 
			ds.flush();
			// Asking for the input stream sends the request and waits for the server's reply.
			InputStream is=con.getInputStream();
			int ch;
			StringBuffer strBuff=new StringBuffer();
			// Each byte read is appended as one char, so the reply text is built byte by byte with
			// no charset decoding.
			while( (ch=is.read()) !=-1){
				strBuff.append((char)ch);
			}
			ds.close();
			return strBuff.toString();
		}catch(Exception e){
			  e.printStackTrace();
			  Log.e("HDD", "\u8bf7\u6c42\u5931\u8d25" + e.getMessage());
			  
			  // Any exception, from opening the connection to reading the reply, is logged under
			  // the tag "HDD" and becomes "".
			  return "";
		}
	}
	
	
	/*
	 * 以下为登陆信息保存
	 */
	 public static String get(Context context, String key)
	 {
		 // Reads the key prefixed by the stored user id. With user id "42" and key
		 // "commonUserEmail", it reads "42commonUserEmail". With no id stored, the prefix is ""
		 // and the plain key is read. A missing entry returns "".
		 String userid =getID(context, Common.COMMON_USER_ID, false);
		 SharedPreferences settings = context.getSharedPreferences(
				 PREFS_NAME, 0);
		 String value = settings.getString(userid+key, "");
		 return value;
	 }
	 
	 /**
	  * The unprefixed counterpart of get, reading entries written by setUserParam.
	  */
	 public static String getParam(Context context, String key)
	 {
		 SharedPreferences settings = context.getSharedPreferences(
				 PREFS_NAME, 0);
		 String value = settings.getString(key, "");
		 return value;
	 }
	 
	 
	 
	 /**
	  * The compete flag is not used, so this behaves exactly like getParam. The per-user helpers
	  * call it to fetch the id prefix.
	  */
	 public static String getID(Context context, String key, boolean compete)
	 {
		 SharedPreferences settings = context.getSharedPreferences(
				 PREFS_NAME, 0);
		 String value = settings.getString(key, "");
		 return value;
	 }

	 // 移除某个字段
	 public static void removePreference(Context context, String key) {
		 // Removes the user-prefixed entry, so it only clears values that were written by setParam
		 // under the same current user id.
		 String userid =getID(context, Common.COMMON_USER_ID, false);
		 SharedPreferences settings = context 
				 .getSharedPreferences(PREFS_NAME, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.remove(userid+key);
		 // commit writes synchronously and returns a success flag, which is ignored here.
		 editor.commit();
	 }
	 // 移除某个字段
	 public static void removePreferenceNoId(Context context, String key) {
		 SharedPreferences settings = context 
				 .getSharedPreferences(PREFS_NAME, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.remove(key);
		 editor.commit();
	 }

	 public static void setParam(Context context, String key, String value) {
		 // The prefix is taken at the moment of the call. If the stored user id changes later,
		 // values written earlier stay under the old prefix and get no longer sees them.
		 String userid =getID(context, Common.COMMON_USER_ID, false);
		 SharedPreferences settings = context 
				 .getSharedPreferences(PREFS_NAME, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString(userid+key, value);
		 editor.commit();
	 }
	 
	 /**
	  * Writes without a prefix. COMMON_USER_ID itself has to be saved this way, because getID
	  * reads it unprefixed.
	  */
	 public static void setUserParam(Context context, String key, String value) {
		 SharedPreferences settings = context 
				 .getSharedPreferences(PREFS_NAME, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString(key, value);
		 editor.commit();
	 }
	 public static void debug(String TAG,boolean debug_boolean,String debug_flag,String Msg)
	 {
		 boolean b_debug = false;
		 // debug_flag must not be null. With "e", the message always goes to Log.e under TAG plus
		 // " error Log", whatever debug_boolean is.
		 if(debug_flag.equals("e"))
		 {
			 Log.e(TAG + " error Log", Msg); 
		 }
		 else if (b_debug) {
			 if(debug_boolean==true)
			 {
				 if(debug_flag.equals("i"))
				 {Log.i(TAG+" coming==>",Msg); }
				 else
				 {Log.d(TAG + " debug", Msg); }
			 }
		 }
	 }
	 
	 // 内部调试
	 public static void debug(String Msg) {
		 // Writes at info level under the tag "HDD", with a leading space before the message.
		 boolean b_debug = true;
		 if (b_debug) {
			 Log.i("HDD", " " + Msg); 
		 }
	 }
	 // 内部调试
	public static void debugE(String Msg) {
			// The error-level twin of debug(String), also under the tag "HDD". The HTTP helpers
			// above use it for both failures and results.
			boolean b_debug = true;
			if (b_debug) {
				Log.e("HDD", " " + Msg); 
			}
	}

}
