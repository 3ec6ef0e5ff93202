/*
 * Shows the splash layout, waits about 400 ms on a background thread, and then opens MainActivity
 * and closes itself. Before it opens MainActivity, it creates the app's folders on external
 * storage if that storage is mounted. The folder creation and the hand-off sit in a finally block,
 * so they still run if the wait is interrupted.
 */
package com.lannelor.yueke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;

import com.lannelor.yueke.util.FileUtils;

import java.io.File;

public class SplishActivity extends Activity {
	/**
	 * Wait in milliseconds. The loop sleeps in 100 ms steps, so 400 gives four sleeps, and a value
	 * such as 450 would round up to 500.
	 */
	protected int _splashTime = 400;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splish);
        //新建一个线程
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					while (waited < _splashTime) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					
				} finally {
					// Each folder is created only when it is absent, and mkdirs also builds any
					// missing parents. If storage is not mounted, no folder is created, but
					// MainActivity still opens.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File NewFolderAllFile = new File(FileUtils.FileSDAllFolder);
						if (!NewFolderAllFile.exists()) {
							NewFolderAllFile.mkdirs();
						}
						File NewFolderFile = new File(FileUtils.FileCaCheImageFolder);//缓存
						if (!NewFolderFile.exists()) {
							NewFolderFile.mkdirs();
						}
						File NewFolderFile2 = new File(FileUtils.FileCaCheImage2Folder);//缓存
						if (!NewFolderFile2.exists()) {
							NewFolderFile2.mkdirs();
						}
						File NewFolderFile3 = new File(FileUtils.FileCaCheMarkFolder);//缓存
						if (!NewFolderFile3.exists()) {
							NewFolderFile3.mkdirs();
						}
						File NewFolderFile4 = new File(FileUtils.FileCaCheAvatarFolder);//缓存
						if (!NewFolderFile4.exists()) {
							NewFolderFile4.mkdirs();
						}
						File NewFolderFile5 = new File(FileUtils.FileSDVideoFolder);//video文件夹
						if (!NewFolderFile5.exists()) {
							NewFolderFile5.mkdirs();
						}
						File NewFolderFile6 = new File(FileUtils.FileCaCheCameraFolder);//CameraCache文件夹
						if (!NewFolderFile6.exists()) {
							NewFolderFile6.mkdirs();
						}
						File NewFolderFile7 = new File(FileUtils.FileUpdateFolder);//自动更新文件缓存
						if (!NewFolderFile7.exists()) {
							NewFolderFile7.mkdirs();
						}
					}
					
					Intent intent = new Intent();
					// CLEAR_TOP closes any activities above an existing MainActivity in the task
					// instead of stacking another copy on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(SplishActivity.this, MainActivity.class);
					startActivity(intent);
					finish();// 关闭SplishActivity
				}
			}
		};
		splashTread.start();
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
	 //禁用返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so Activity's default back handling is skipped and
		// the back key does not leave the splash before the hand-off.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
