/*
 * Streams a URL into the update folder under its last path segment, advances a progress dialog by
 * bytes written, and returns the saved path; the second method only delegates to the first.
 */
package com.lannelor.yueke.util;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载更新文件
 */
public class HttpDownloader {

	/**
	 * 下载到 FileUtils.FileUpdateFolder, 进度显示在 pd 上, 返回文件路径
	 */
	public static String getFileFromServerStr(String path, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		InputStream is = conn.getInputStream();
		pd.setMax(conn.getContentLength());
		// The name is the text after the last '/', so a path ending in app.apk saves app.apk; the
		// folder must already exist or the stream constructor throws.
		File file = new File(FileUtils.FileUpdateFolder, path.substring(path.lastIndexOf('/') + 1));
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		while ((len = is.read(buffer)) != -1) {
			fos.write(buffer, 0, len);
			total += len;
			pd.setProgress(total);
		}
		fos.close();
		is.close();
		return file.getPath();
	}

	/**
	 * Android 7.0 以下: 同样下载到 FileUtils.FileUpdateFolder
	 */
	public static String getFileFromServerStr2(String path, ProgressDialog pd) throws Exception {
		return getFileFromServerStr(path, pd);
	}
}
