/*
 * Loads bitmaps from local file paths into ImageViews on one background worker, with an in-memory
 * soft-reference cache keyed by path. Each view's tag holds the path to show. The worker takes the
 * oldest queued view, decodes the file through FileUtils in the mode chosen at construction, and
 * caches the bitmap. It then posts the bitmap to the view on the handler's thread if the tag still
 * matches. Unlike AsynImageLoader, there is no file cache and no placeholder step.
 */
package com.lannelor.yueke.asyn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.lannelor.yueke.util.FileUtils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AsynLocalImageLoader {
	//小图的加载模式
	public static int SMALL_PIC_LOAD = 1;
	//大图的加载模式(缩放对应大小的bitmap)
	public static int BIG_PIC_LOAD = 2;
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private LoaderThread thread;
	private Handler handler;
	/**
	 * Mode 1 decodes with FileUtils.getNativeImage and mode 2 with getNativeImageForAppointSize.
	 * Any other value makes getLocalPicBitmap return null, so nothing is shown or cached.
	 */
	private int mPicLoadMode = 1;//默认使用小图的加载
	
	public AsynLocalImageLoader(Handler handler,int mode) {
		this.handler = handler;
		mPicLoadMode = mode;
	}
	
	public AsynLocalImageLoader() {
		// Handler() binds to the Looper of the thread that builds this loader. Posted bitmaps are
		// therefore set on that thread, and it needs a Looper.
		this.handler = new Handler();
		mPicLoadMode = 1;//默认使用小图的加载
	}
	
	/**
	 * load 异步加载本地图片
	 * @param imageView
	 */
	public void loadLocalBitmap(ImageView imageView){
		try{
			String path = (String) imageView.getTag();
			if(imageCache.containsKey(path)){
				SoftReference<Bitmap> softReference = imageCache.get(path);
				Bitmap bitmap = softReference.get();
				if(bitmap!=null){//在缓存中
					imageView.setImageBitmap(bitmap);
				}else{//不在缓存中
					imageCache.remove(path);
					loadBitmapThread(imageView,path);
				}
			}else{//未有缓存
				// Every miss is queued for the worker. Exceptions here, such as a tag that is not
				// a String, are swallowed.
				loadBitmapThread(imageView,path);
			}
		}catch(Exception e){}
	}

	/**
	 * loadBitmapThread 多线程处理异步加载本地图片
	 */
	public void loadBitmapThread(final ImageView imageView,final String path){
		try{
			//开启线程处理
			if (thread == null) {
				thread = new LoaderThread(imageView, path);
				thread.start();
			} else {
				thread.load(imageView, path);
			}
		}catch(Exception e){
		}
	}
	
	public int getThreadCount(){
		int intTaskMapsize = 0;
		try{
			// Returns 0 before the first load, when thread is still null and the resulting
			// exception is caught.
			intTaskMapsize = thread.mTaskMap.size();
		}catch(Exception e){
			
		}
		return intTaskMapsize;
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
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}



	private class LoaderThread extends Thread {
		
		LinkedHashMap<ImageView, String> mTaskMap = new LinkedHashMap<ImageView, String>();
		private boolean mIsWait;
		public LoaderThread(ImageView imageView,String path) {
			mTaskMap.put(imageView, path);
		}
		public synchronized void load(ImageView imageView,String path) {
			// Removing and then putting moves the view to the end of the queue and keeps only its
			// newest path.
			mTaskMap.remove(imageView);
			mTaskMap.put(imageView, path);
			if (mIsWait) {
				notify();
			}
		}

		public void run() {
			while (true) {
				mIsWait = false;
				try {
					final ImageView imageView;
					String path;
					synchronized (this) {
						imageView = mTaskMap.keySet().iterator().next();
						path = mTaskMap.remove(imageView);
					}
					// Drops the task if the view's tag no longer equals the queued path.
					if (imageView.getTag().equals(path)) {
						final Bitmap bitmap = getLocalPicBitmap(path);
						if (bitmap != null) {
							imageCache.put(path, new SoftReference<Bitmap>(bitmap));//软链接缓存机制
							if(path.equals(imageView.getTag())){
								handler.post(new Runnable() {  
									public void run() {  
										imageView.setImageBitmap(bitmap);  
									}  
								});  
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				synchronized (this) {
					// Waits while nothing is queued. load calls notify when mIsWait is set.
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
	
	/**
	 * getLocalPicBitmap 获取图片缩略图
	 * @param path
	 * @return
	 */
	private Bitmap getLocalPicBitmap(String path) {
		if (mPicLoadMode == 1) {
			return FileUtils.getNativeImage(path);
		} else if (mPicLoadMode == 2) {
			return FileUtils.getNativeImageForAppointSize(path);
		}
		return null;
	}
}
