/*
 * Loads bitmaps by URL into ImageViews and RelativeLayouts through a two-level memory cache, and
 * falls back to FileUtils.loadImageFromSDAndUrl on an AsyncTask or a plain thread. A lookup checks
 * the strong-reference, access-ordered first level, then the soft-reference second level; when the
 * first level grows past 10 entries, its least recently used entry moves into the second. The load
 * methods tag the view with its URL and restart a 10-second timer that empties both levels, and
 * most completions compare that tag so a reused view does not show an image meant for an earlier
 * URL. The static lock and mAllowLoad pause only loadThreadImagePhoto workers, between lock() and
 * unlock().
 */
package com.lannelor.yueke.asyn;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannelor.yueke.util.FileUtils;
import com.lannelor.yueke.util.FormatTools;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 加载图像数据
 * 
 */
public class PhotoLoader {

	/**
	 * 计时器延迟
	 */
	private static final long DELAY_BEFORE_PURGE = 10 * 1000; // 10秒

	/**
	 * 图片一级缓存最大值
	 */
	private static final int MAX_CAPACITY = 10;

	/**
	 * 线程锁
	 */
	private static Object lock = new Object();

	/**
	 * 是否允许加载图片
	 */
	private static boolean mAllowLoad = true;

	/**
	 * 一级缓存， 存储强引用图片（按访问顺序排列）
	 */
	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(
			MAX_CAPACITY / 2, 0.75f, true) {

		private static final long serialVersionUID = 1L;

		// LinkedHashMap calls this after every put. When the 11th entry arrives, the least
		// recently accessed entry is kept as a SoftReference in the second level and then dropped,
		// so at most 10 bitmaps are held strongly.
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {

			if (size() > MAX_CAPACITY) {
				// 保存对一级缓存中很少使用的图片的软引用
				mSecondLevelCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * 二级缓存， 存储软引用图片
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache;

	/**
	 * The second level starts with capacity 5 (MAX_CAPACITY / 2) and is a ConcurrentHashMap, so it
	 * can be written from removeEldestEntry while the first level's monitor is held, and read
	 * without that monitor.
	 */
	public PhotoLoader() {
		// 二级缓存，初始容量5
		mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
				MAX_CAPACITY / 2);
	}

	// 重设定时器
	private void resetPurgeTimer() {
		// Removing the pending runnable before posting again means only the latest request counts:
		// the caches are cleared 10 seconds after the most recent load call, not the first one.
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	/**
	 * 清除不用的缓存
	 */
	private Runnable mClearCache = new Runnable() {
		@Override
		public void run() {
			// Runs on the looper thread of whichever thread built this loader, because
			// mPurgeHandler is created with the no-argument Handler constructor.
			clear();
		}
	};

	/**
	 * 刷新清除内存
	 */
	private Handler mPurgeHandler = new Handler();

	/**
	 * 清除缓存
	 */
	public void clear() {
		// The first level is a plain LinkedHashMap, so every access goes through its own monitor;
		// the concurrent second level is cleared outside it.
		synchronized (mFirstLevelCache) {
			mFirstLevelCache.clear();
		}
		mSecondLevelCache.clear();
	}

	/**
	 * 暂停加载图片
	 */
	public static void lock() {
		// Only flips the flag: a worker that has already passed the wait check keeps loading.
		mAllowLoad = false;
	}

	/**
	 * 唤醒加载图片
	 */
	public static void unlock() {
		mAllowLoad = true;
		// notifyAll needs the lock's monitor. The flag is set first so that woken workers see true
		// when they check it again.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * 从缓存中取值
	 * 
	 * @param url
	 * @return Bitmap
	 */
	public Bitmap getBitmapFromCache(String url) {
		// 先从一级缓存中获取
		Bitmap bitmap = getFromFirstLevelCache(url);

		// 如果一级缓存中的空，则从二级缓存中获取
		if (bitmap == null) {
			// A second-level hit is returned but not moved back into the first level; null means
			// neither level holds the URL.
			bitmap = getFromSecondLevelCache(url);
		}
		return bitmap;
	}

	/**
	 * 从缓存中取值
	 * 
	 * @param url
	 * @return Bitmap
	 */
	public Bitmap getBitmapFromCache2(String url) {
		// url 可能是 "地址|附加参数" 的形式，只取 | 前面的地址部分
		if (null != url && !url.equals("") && url.indexOf("|") > 0) {
			// The split argument is a regex, so the pipe is escaped: "a.jpg|120" gives "a.jpg".
			// indexOf > 0 skips a string that starts with the pipe.
			String[] arrId = url.split("\\|");
			url = arrId[0];
		}
		// 先从一级缓存中获取
		Bitmap bitmap = getFromFirstLevelCache(url);

		// 如果一级缓存中的空，则从二级缓存中获取
		if (bitmap == null) {
			bitmap = getFromSecondLevelCache(url);
		}
		return bitmap;
	}

	/**
	 * 从二级缓存中取值
	 * 
	 * @param url
	 * @return Bitmap
	 */
	private Bitmap getFromSecondLevelCache(String url) {

		Bitmap bitmap = null;
		SoftReference<Bitmap> softReference = mSecondLevelCache.get(url);
		if (softReference != null) {
			bitmap = softReference.get();
			// SoftReference.get returns null once the collector has reclaimed the bitmap, so the
			// empty entry is removed and the call reports a miss.
			if (bitmap == null) {
				// The soft reference has been reclaimed.
				mSecondLevelCache.remove(url);
			}
		}
		return bitmap;
	}

	/**
	 * 从一级缓存中取值
	 * 
	 * @param url
	 * @return Bitmap
	 */
	private Bitmap getFromFirstLevelCache(String url) {

		Bitmap bitmap = null;
		synchronized (mFirstLevelCache) {
			bitmap = mFirstLevelCache.get(url);
			// Re-insert the bitmap so it becomes the most recently used entry
			if (bitmap != null) {
				// The remove just shrank the map, so this put cannot push it past 10 and never
				// evicts anything.
				mFirstLevelCache.remove(url);
				mFirstLevelCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 加载图片
	 * 
	 * @param url
	 * @param img
	 */
	public void loadImagePhoto(String url, ImageView img) {
		// The stripped URL serves as both the view tag and the cache key, so the task's tag check
		// and its cache insert use the same form.
		if (null != url && !url.equals("") && url.indexOf("|") > 0) {
			String[] arrId = url.split("\\|");
			url = arrId[0];
		}
		// The tag is set before the lookup, so a later call on the same view replaces the tag that
		// earlier pending tasks compare against.
		img.setTag(url);

		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			// 从文件中加载
			ImageLoadFriendInfoPhotoTask imageLoadTask = new ImageLoadFriendInfoPhotoTask();
			// On a miss the view is left as it is until the task finishes; if the task loads null,
			// the view is never updated.
			imageLoadTask.execute(url, img);
		} else
			img.setImageBitmap(bitmap);
	}

	/**
	 * 加载图片
	 * 
	 * @param url
	 * @param img
	 */
	public void loadThreadImagePhoto(final String url, final ImageView img,
			final OnImageLoadListener mListener) {
		// The tag is set on the caller's thread before the worker starts, so the worker's later
		// tag comparison sees this URL or a newer one.
		img.setTag(url);

		new Thread(new Runnable() {
			@Override
			public void run() {

				// The wait is guarded by an if, not a loop, so a worker waits at most once; if it
				// wakes while mAllowLoad is still false, the check below ends it without calling
				// the listener.
				synchronized (lock) {
					if (!mAllowLoad) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (mAllowLoad) {
					resetPurgeTimer();
					Bitmap bitmap = getBitmapFromCache(url);

					if (bitmap == null) {
						try {
							// The file or network load runs on this worker thread, not on the
							// handler's thread.
							final Bitmap loadedBitmap = FileUtils
									.loadImageFromSDAndUrl(url);

							// 存入缓存
							if (loadedBitmap != null)
								addImage2Cache(url, loadedBitmap);

							// A null loadedBitmap without an exception still reaches onImageLoad
							// with null. No callback is posted if the view has since been tagged
							// with another URL.
							if (url.equals(img.getTag().toString())) {

								mPurgeHandler.post(new Runnable() {
									@Override
									public void run() {
										mListener.onImageLoad(img, loadedBitmap);
									}
								});
							}
						} catch (Exception e) {

							// onError is posted for any exception, whatever the view's current
							// tag.
							mPurgeHandler.post(new Runnable() {
								@Override
								public void run() {
									mListener.onError(img);
								}
							});
							e.printStackTrace();
						}
					} else {
						// Cache-hit path: the same tag check applies, but nothing is loaded.
						if (url.equals(img.getTag().toString())) {
							mPurgeHandler.post(new Runnable() {
								@Override
								public void run() {
									mListener.onImageLoad(img, bitmap);
								}
							});
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 加载图片
	 * 
	 * @param context
	 * @param url
	 * @param img
	 */
	public void loadImagePhoto(Context context, String url, ImageView img,
			boolean isBackground) {
		// This overload does not strip a "|" suffix, so the whole string is both the tag and the
		// cache key.
		img.setTag(url);

		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			// 从文件中加载
			Image2LoadFriendInfoPhotoTask imageLoadTask = new Image2LoadFriendInfoPhotoTask();
			// isBackground is boxed to Boolean here and unboxed in doInBackground, where it is
			// read as params[2].
			imageLoadTask.execute(url, img, isBackground);
		} else {
			if (isBackground)
				img.setBackgroundDrawable(FormatTools.getInstance()
						.bitmap2Drawable(bitmap));
			else
				img.setImageBitmap(bitmap);
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param url
	 * @param img
	 */
	public void loadRelativeLayoutPhoto(String url, RelativeLayout img,
			boolean isBackground) {
		// RelativeLayouts always get the bitmap as a background drawable.
		img.setTag(url);
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			// 从文件中加载
			Image3LoadFriendInfoPhotoTask imageLoadTask = new Image3LoadFriendInfoPhotoTask();
			imageLoadTask.execute(url, img);
		} else {
			img.setBackgroundDrawable(FormatTools.getInstance().bitmap2Drawable(
					bitmap));
		}
	}

	/**
	 * 加载朋友圈图片
	 * 
	 * @param url
	 * @param img
	 */
	public void loadImageFriendInfoPhotoPhoto(String url, ImageView img) {
		img.setTag(url);
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			// 从文件中加载
			ImageLoadFriendInfoPhotoTask imageLoadTask = new ImageLoadFriendInfoPhotoTask();
			imageLoadTask.execute(url, img);
		} else
			img.setImageBitmap(bitmap);
	}

	/**
	 * 加一张图片到一级缓存中
	 * 
	 * @param url
	 * @param value
	 */
	public void addImage2Cache(String url, Bitmap value) {
		// A null URL or bitmap is ignored. A put that makes 11 entries moves the oldest into the
		// second level through removeEldestEntry.
		if (value != null && url != null) {
			synchronized (mFirstLevelCache) {
				mFirstLevelCache.put(url, value);
			}
		}
	}

	// 加载图片监听
	public interface OnImageLoadListener {

		void onError(ImageView img);

		void onImageLoad(ImageView img, Bitmap bitmap);
	}

	// 异步加载朋友圈图片
	class Image2LoadFriendInfoPhotoTask extends
			AsyncTask<Object, Void, Bitmap> {
		/**
		 * These fields are written in doInBackground and read in onPostExecute; AsyncTask runs the
		 * two in that order.
		 */
		String url;
		ImageView img;
		boolean isBackground;

		@Override
		protected Bitmap doInBackground(Object... params) {
			this.url = (String) params[0];
			this.img = (ImageView) params[1];
			this.isBackground = (Boolean) params[2];
			return FileUtils.loadImageFromSDAndUrl(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// 存入缓存
			if (result != null) {
				// 视图已换了地址时不再显示
				if (url.equals(img.getTag())) {
					// isBackground chooses between a background drawable and the image content.
					if (isBackground)
						img.setBackgroundDrawable(FormatTools.getInstance()
								.bitmap2Drawable(result));
					else
						img.setImageBitmap(result);
				}
				// The result is cached even when the view has moved on to another URL, so later
				// lookups for this URL still hit.
				addImage2Cache(url, result);
			}
		}
	}

	// 异步加载朋友圈图片
	class ImageLoadFriendInfoPhotoTask extends
			AsyncTask<Object, Void, Bitmap> {
		String url;
		ImageView img;

		@Override
		protected Bitmap doInBackground(Object... params) {
			this.url = (String) params[0];
			this.img = (ImageView) params[1];
			return FileUtils.loadImageFromSDAndUrl(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// 存入缓存
			if (result != null) {
				// The cache is filled before the tag check, so a stale result is stored but not
				// shown.
				addImage2Cache(url, result);
				if (url.equals(img.getTag()))// 视图已换了地址时不再显示
					img.setImageBitmap(result);
			}
		}
	}

	// 异步加载朋友圈图片
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		ImageView img;

		@Override
		protected Bitmap doInBackground(Object... params) {
			this.url = (String) params[0];
			this.img = (ImageView) params[1];
			return FileUtils.loadImageFromSDAndUrl(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// 存入缓存
			if (result != null) {
				// Unlike the other tasks, this one applies the result without comparing the view's
				// tag.
				addImage2Cache(url, result);
				img.setImageBitmap(result);
			}
		}
	}

	// 异步加载朋友圈图片
	class Image3LoadFriendInfoPhotoTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		RelativeLayout img;

		@Override
		protected Bitmap doInBackground(Object... params) {
			this.url = (String) params[0];
			this.img = (RelativeLayout) params[1];
			return FileUtils.loadImageFromSDAndUrl(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// 存入缓存
			if (result != null) {
				// The layout's background is set only while its tag still equals this task's URL.
				if (url.equals(img.getTag()))// 视图已换了地址时不再显示
					img.setBackgroundDrawable(FormatTools.getInstance()
							.bitmap2Drawable(result));
				addImage2Cache(url, result);
			}
		}
	}
}
