/*
 * Loads bitmaps for ImageViews off the UI thread, using each view's tag as the path to load:
 * either a URL fetched through a local file cache, or a local file path. Both public loaders first
 * check a shared map of soft references keyed by that path, and queue work only on a miss or when
 * the bitmap has been collected. Each source has one lazily started worker thread that drains its
 * per-view queue forever. Workers post finished bitmaps through the Handler given to the
 * constructor, so views are only touched on that Handler's thread.
 */
package com.lannelor.yueke.asyn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.lannelor.yueke.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 线程异步加载图片
 */
public class AsynURLLocalImageLoader {
	public static int SMALL_PIC_LOAD = 1;
	public static int BIG_PIC_LOAD = 2;
	/**
	 * Shared by callers and both workers; soft references let the GC reclaim bitmaps, so a null
	 * referent counts as a miss.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private LoaderThread thread;
	private LoaderThreadBySD threadBySD;
	private Handler handler;
	
	/**
	 * 清空内存缓存
	 */
	public void clearMemory(){
		imageCache.clear();
	}

	/**
	 * 需传入自身的handler,收消息
	 */
	public AsynURLLocalImageLoader(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 
	 * @param imageView 需要加载图片的imageview
	 */
	public void loadLocalBitmap(ImageView imageView) {
		try {
			String path = (String) imageView.getTag();
			if (imageCache.containsKey(path)) {
				SoftReference<Bitmap> softReference = imageCache.get(path);
				Bitmap bitmap = softReference.get();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					// The bitmap was collected, so the dead entry is dropped and the image
					// reloaded; the worker stores a fresh reference once decoding succeeds.
					imageCache.remove(path);
					loadBitmapThread(imageView, path);
				}
			} else {
				loadBitmapThread(imageView, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param imageView 需要加载图片的imageview
	 */
	public void loadLocalBitmapBySD(ImageView imageView) {
		try {
			// Same lookup as loadLocalBitmap, but a miss goes to the worker that decodes the tag
			// as a file path instead of a URL.
			String path = (String) imageView.getTag();
			if (imageCache.containsKey(path)) {
				SoftReference<Bitmap> softReference = imageCache.get(path);
				Bitmap bitmap = softReference.get();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageCache.remove(path);
					loadBitmapThreadBySD(imageView, path);
				}
			} else {
				loadBitmapThreadBySD(imageView, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param imageView 需要加载图片的imageview
	 */
	public void loadBitmapThreadBySD(ImageView imageView, String path) {
		try {
			// The worker is created on first use with its first task already queued; later calls
			// only enqueue, so one thread serves every request made here.
			if (threadBySD == null) {
				threadBySD = new LoaderThreadBySD(imageView, path);
				threadBySD.start();
			} else {
				threadBySD.load(imageView, path);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 
	 * @param imageView 需要加载图片的imageview
	 */
	public void loadBitmapThread(ImageView imageView, String path) {
		try {
			if (thread == null) {
				thread = new LoaderThread(imageView, path);
				thread.start();
			} else {
				thread.load(imageView, path);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取线程的队列的长度
	 */
	public int getThreadCount() {
		int intTaskMapsize = 0;
		try {
			// Counts only the URL worker's pending views; before that worker exists the field is
			// null, the exception is swallowed and 0 is returned.
			intTaskMapsize = thread.mTaskMap.size();
		} catch (Exception e) {
		}
		return intTaskMapsize;
	}
	
	 /**
	  * Downloads and decodes in one pass with no file cache; any exception is printed and yields
	  * null.
	  */
	 public Bitmap getBitMapFromUrl(String url) {
		 Bitmap bitmap = null;
		 try {

			 URL u = new URL(url);
			 HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			 
			 InputStream in = conn.getInputStream();
			 bitmap = BitmapFactory.decodeStream(in);
			 in.close();
			 conn.disconnect();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	 }

	public Bitmap loadImageFromUrl(String imageUrl) {
		Bitmap bmp = null;
		if (imageUrl == null) {
			bmp = null;
		} else {
			String imageName = imageUrl.replace("http://","").replace("/","_").replace("?","_");
			File file = new File(FileUtils.FileCaCheImageFolder, imageName);
			// A directory at that name falls to the else branch and is treated like a missing
			// file.
			if (file.exists() && !file.isDirectory()) { // 文件已存在
				if (file.isFile()) {
					bmp = FileUtils.getSDCardImg(file.getPath());
				}
			} else { // 不存在则重新请求并保存在本地
				String imagePathName = FileUtils.FileCaCheImageFolder + File.separator + imageName;
				FileUtils.saveUrlImageToSD(imagePathName, imageUrl);
				bmp = FileUtils.getSDCardImg(file.getPath());
			}
		}
		return bmp;
	}
	
	private class LoaderThread extends Thread {
		// 记录所将出现的，如ImageView，字符串
		LinkedHashMap<ImageView, String> mTaskMap = new LinkedHashMap<ImageView, String>();
		/**
		 * Set just before run blocks in wait, so load knows whether a notify is needed.
		 */
		private boolean mIsWait;

		public LoaderThread(ImageView imageView, String path) {
			this.mTaskMap.put(imageView, path);
		}
		
		public synchronized void load(final ImageView imageView, final String path) {
			// Removing first moves the view to the tail of the order, which a plain put would not
			// do: queue A,B then load(A) gives B,A.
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
					// 拿出第一项
					final ImageView imageView;
					String path;
					// Takes the oldest entry under the lock load uses; on an empty queue next()
					// throws, the catch absorbs it and the thread goes on to wait.
					synchronized (this) {
						imageView = mTaskMap.keySet().iterator().next();
						path = mTaskMap.remove(imageView);
					}
					
					// Skips the load when the view's tag no longer matches, because the view has
					// since been given another path.
					if (imageView.getTag().equals(path)) {
						final Bitmap bitmap = loadImageFromUrl(path);
						if (bitmap != null) {
							imageCache.put(path, new SoftReference<Bitmap>(bitmap));
							// Checked again because the tag may change while loading; the bitmap
							// is cached either way.
							if (path.equals(imageView.getTag())) {
								handler.post(new Runnable() { // 在Handler绑定线程中显示对应的缩略图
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
					// Loops on the condition so a wakeup with nothing queued waits again; an
					// interrupt is printed and waiting resumes, so the thread never ends.
					while (mTaskMap.isEmpty()) {
						try {
							mIsWait = true; // 开始阻塞
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}// while
		}// run
	}
	
	/**
	 * Same queue and wait/notify protocol as LoaderThread; only the decode step differs, reading
	 * the tag as a local file path.
	 */
	private class LoaderThreadBySD extends Thread {
		// 记录所将出现的，如ImageView，字符串
		LinkedHashMap<ImageView, String> mTaskMap = new LinkedHashMap<ImageView, String>();
		private boolean mIsWait;

		public LoaderThreadBySD(ImageView imageView, String path) {
			this.mTaskMap.put(imageView, path);
		}
		
		public synchronized void load(final ImageView imageView, final String path) {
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
					// 拿出第一项
					final ImageView imageView;
					String path;
					synchronized (this) {
						imageView = mTaskMap.keySet().iterator().next();
						path = mTaskMap.remove(imageView);
					}
					
					if (imageView.getTag().equals(path)) {
						final Bitmap bitmap = FileUtils.getSDCardImg(path);
						if (bitmap != null) {
							imageCache.put(path, new SoftReference<Bitmap>(bitmap));
							if (path.equals(imageView.getTag())) {
								handler.post(new Runnable() { // 在Handler绑定线程中显示对应的缩略图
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
					while (mTaskMap.isEmpty()) {
						try {
							mIsWait = true; // 开始阻塞
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}// while
		}// run
	}
}
