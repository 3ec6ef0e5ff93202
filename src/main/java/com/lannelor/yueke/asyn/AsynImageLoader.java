/*
 * Loads remote images into ImageViews. It looks first in an in-memory map of soft references, then
 * in a file cache under yongFolder/images on external storage, and last downloads the image on a
 * single worker thread. The URL to show is read from each view's tag. The worker checks that tag
 * again before and after the download, so a view re-tagged in the meantime does not get a stale
 * image. Each download is saved to the file cache and the soft map, and the bitmap is set on the
 * view through the handler's thread.
 */
package com.lannelor.yueke.asyn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AsynImageLoader {
	/**
	 * The map is synchronized because the worker thread writes entries while callers read them.
	 * Soft references let the VM reclaim bitmaps under memory pressure, after which get returns
	 * null.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private LoaderChatThread thread;
	private Handler handler;
	public AsynImageLoader(Handler handler) {
		this.handler = handler;
	}
	//异步加载聊天图片 有内存管理，有缓存控制
	public void loadBitmap(ImageView imageView,int imageId){
		try{
			String url = (String) imageView.getTag();
			if(imageCache.containsKey(url)){
				SoftReference<Bitmap> softReference = imageCache.get(url);
				Bitmap bitmap = softReference.get();
				// A cleared reference leaves a dead key, so that key is removed and the image is
				// reloaded from disk or the network.
				if(bitmap!=null){
					imageView.setImageBitmap(bitmap);
				}else{
					imageCache.remove(url);
					loadBitmapThread(imageView,url,imageId);
				}
			}else{
				loadBitmapThread(imageView,url,imageId);
			}
		}catch(Exception e){
			Log.e("HDD", "AsynImageLoader.loadBitmap"+e.toString());
		}
	}

	//多线程处理异步加载图片
	private void loadBitmapThread(ImageView imageView,String url,int imageId){
		try{
			// The file cache is read on the calling thread. A hit is shown directly and is not put
			// into imageCache.
			Bitmap bMap = getNetworkPictureBitmap(url);
			if (bMap == null) {
				// The placeholder resource stays on the view until the worker posts the downloaded
				// bitmap.
				imageView.setImageResource(imageId);
				// One worker thread is created on first use and then reused; later requests are
				// queued on it.
				if (thread == null) {
					thread = new LoaderChatThread(imageView, url);
					thread.start();
				} else {
					thread.load(imageView, url);
				}
			} else {
				imageView.setImageBitmap(bMap);
			}
		}catch(Exception e){
			Log.e("AsynImageLoader.loadBitmapThread", e.toString());
		}
	}
	
	//获取本地图片 getNetworkPictureBitmap
	public Bitmap getNetworkPictureBitmap(String strUrl) {//strUrl 是url
		Bitmap bMap = null;
		// 判断当前的SDCard外部设备是否存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				String s = strUrl.replace("http://", "").replace("/", "##$$##");
				File file = new File(Environment.getExternalStorageDirectory() + File.separator + "yongFolder" + File.separator +
				"images" + File.separator + s);
				if(file.exists()){//判断文件是否存在
					bMap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "yongFolder" + File.separator +
							"images" + File.separator + s);
				}
			} catch (Exception e) {
				Log.e("AsynImageLoader.getNetworkPictureBitmap.Exception", e.toString());
			}
		}
		return bMap;
	}

	public int getThreadCount(){
		return thread.mTaskMap.size();
	}
	//获取网络图片流
	public Bitmap getBitMapFromUrl(String url){
		Bitmap bitmap = null;
		try {
			URL u = new URL(url);
			HttpURLConnection conn =(HttpURLConnection) u.openConnection();
			InputStream in = conn.getInputStream();
			bitmap=BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			if (bitmap !=null) {//下载完成后写入sdcard
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					try {
						String s = url.replace("http://", "").replace("/", "##$$##");
						File file = new File(Environment.getExternalStorageDirectory() + File.separator + "yongFolder" + File.separator +
						"images" + File.separator + s);
						if(!file.exists()){//判断文件是否存在
							// Takes the text after the last dot, so y.png or y.PNG is saved as
							// PNG. Every other name, including one with no dot, is saved as JPEG
							// at quality 100.
							String strFormat = s.substring(s.lastIndexOf('.') + 1);
							FileOutputStream out = new FileOutputStream(file);
							if (strFormat.toLowerCase().equals("png")){
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							} else {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							}
							out.close();
						}
					} catch (Exception e) {
						Log.e("AsynImageLoader.save.Exception", e.toString());
					}
				}
			}
		} catch (Exception e) {
			
			Log.e("AsynImageLoader.down.Exception", e.toString());
		}
		return bitmap;
	}


	private class LoaderChatThread extends Thread {
		
		/**
		 * Pending downloads, the URL of each view in insertion order; run() takes the oldest first.
		 */
		LinkedHashMap<ImageView, String> mTaskMap = new LinkedHashMap<ImageView, String>();
		private boolean mIsWait;
		public LoaderChatThread(ImageView imageView,String url) {
			mTaskMap.put(imageView, url);
		}
		public synchronized void load(ImageView imageView,String url) {
			// Removing first moves the view to the end of the insertion order, because put on an
			// existing key keeps its old position. A view requested twice keeps only its latest
			// URL.
			mTaskMap.remove(imageView);
			mTaskMap.put(imageView, url);
			if (mIsWait) {
				notify();
			}
		}

		public void run() {
			while (true) {
				mIsWait = false;
				try {
					final ImageView imageView;
					String url;
					synchronized (this) {
						imageView = mTaskMap.keySet().iterator().next();
						url = mTaskMap.remove(imageView);
					}
					// Skips the download if the view has been given another URL since it was
					// queued.
					if (url.equals(imageView.getTag())) {
						final Bitmap bitmap = getBitMapFromUrl(url);
						if (bitmap != null) {
							imageCache.put(url, new SoftReference<Bitmap>(bitmap));//软链接缓存机制
							// Checked again because the tag may have changed during the download.
							// The bitmap is cached either way.
							if (url.equals(imageView.getTag())) {
								handler.post(new Runnable() {  
									public void run() {  
										imageView.setImageBitmap(bitmap);  
									}  
								});  
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				synchronized (this) {
					// Sleeps while the queue is empty. mIsWait tells load to call notify, and the
					// loop checks the queue again after waking.
					while (mTaskMap.isEmpty()) {
						try {
							mIsWait = true;
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
