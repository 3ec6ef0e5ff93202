/*
 * Loads images by URL into ImageViews through AsyncTasks and keeps decoded bitmaps in a two-level
 * memory cache. A strong, access-ordered map holds up to ten bitmaps; when it overflows, its least
 * recently used entry is demoted to a map of soft references the GC may reclaim. Each load call
 * restarts a ten-second timer that empties both levels unless another load arrives first. It then
 * shows a hit directly, or starts a task whose result is displayed and added to the first level.
 * Entries are keyed only by URL, so every variant shares the entry for a given URL.
 */
package com.lannelor.yueke.asyn;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.lannelor.yueke.util.FileUtils;
import com.lannelor.yueke.util.FormatTools;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 加载线程异步框架
 * 
 */
public class AvatarLoader {

	/** 最大容量 */
	private int MAX_CAPACITY = 10;

	/** 缓存清理间隔 */
	private long DELAY_BEFORE_PURGE = 10 * 1000;

	/** 一级缓存 */
	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(MAX_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Called after each put; with access order on, the eldest entry is the least recently
			// used, so an 11th URL demotes the one untouched longest.
			if (size() > MAX_CAPACITY) {
				mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	/** 二级缓存 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			MAX_CAPACITY / 2);

	/** 在指定的时间间隔后自动清理缓存 */
	private Runnable mClearCache = new Runnable() {
		@Override
		public void run() {
			AvatarLoader.this.clear();
		}
	};

	/**
	 * Built with no Looper argument, so it binds to the constructing thread's Looper; the loader
	 * must be created on a thread that has one.
	 */
	private Handler mPurgeHandler = new Handler();

	/**
	 * 定时清理
	 */
	private void resetPurgeTimer() {
		// Removing before posting keeps one pending purge, so clearing happens ten seconds after
		// the last load call, not the first.
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	/**
	 * 内存清理
	 */
	public void clear() {
		this.mFirstLevelCache.clear();
		this.mSecondLevelCache.clear();
	}

	/**
	 * 从任何一层缓存中获取图片
	 * 
	 * @param url
	 *            图片的URL
	 * @return 只要图片在之一的缓存中都会返回，否则NULL
	 */
	public Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = getFromFirstLevelCache(url);
		if (bitmap == null) {
			// Second-level hits are not promoted back to the first level.
			bitmap = getFromSecondLevelCache(url);
		}
		return bitmap;
	}

	/**
	 * 从二级缓存中获取图片
	 * 
	 * @param url
	 *            图片的URL
	 * @return 图片在缓存中，否则NULL
	 */
	private Bitmap getFromSecondLevelCache(String url) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> softReference = mSecondLevelCache.get(url);
		if (softReference != null) {
			bitmap = softReference.get();
			// The referent was collected, so the stale key is removed.
			if (bitmap == null) {
				mSecondLevelCache.remove(url);
			}
		}
		return bitmap;
	}

	/**
	 * 从第一级缓存中获取图片
	 * 
	 * @param url
	 *            图片的URL
	 */
	private Bitmap getFromFirstLevelCache(String url) {
		// Locked because LinkedHashMap is not thread-safe and, in access order, even get reorders
		// it.
		synchronized (mFirstLevelCache) {
			Bitmap bitmap = mFirstLevelCache.get(url);
			if (bitmap != null) {
				// Keeps the hit at the most recently used end, so it is the last to be demoted.
				mFirstLevelCache.remove(url);
				mFirstLevelCache.put(url, bitmap);
			}
			return bitmap;
		}
	}

	/**
	 * 载入URl图片
	 * 
	 * @param url
	 *            图片的URL
	 * @param img
	 */
	public void loadImage(String url, ImageView img) {
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap == null) {
			ImageURLTask imageLoadTask = new ImageURLTask();
			imageLoadTask.execute(url, img);
		} else {
			img.setImageBitmap(bitmap);
		}
	}

	/**
	 * 载入SD卡 URl图片
	 * 
	 * @param url
	 *            图片的URL
	 * @param img
	 */
	public void loadImage(Context context, String url, ImageView img, boolean isBackground) {
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			ImageURLAndSDLoadTask imageLoadTask = new ImageURLAndSDLoadTask();
			// A miss shows what the task returns, which is already round when isBackground is
			// false; a hit shows the cached bitmap unchanged.
			imageLoadTask.execute(url, img, isBackground);
		} else {
			if (isBackground) {
				img.setBackgroundDrawable(FormatTools.getInstance().bitmap2Drawable(bitmap));
			} else {
				img.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * 载入SD卡 URl图片
	 * 
	 * @param url
	 *            图片的URL
	 * @param img
	 */
	public void loadImage2(Context context, String url, ImageView img, boolean isBackground) {
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			ImageURLAndCornerSDLoadTask imageLoadTask = new ImageURLAndCornerSDLoadTask();
			// No pixels argument is passed, so the task keeps its default corner radius of 10.
			imageLoadTask.execute(url, img, isBackground);
		} else {
			if (isBackground) {
				// The cached bitmap is rounded again on every hit here.
				img.setBackgroundDrawable(FormatTools.getInstance().bitmap2Drawable(FileUtils.toRoundBitmap(bitmap)));
			} else {
				img.setImageBitmap(FileUtils.toRoundBitmap(bitmap));
			}
		}
	}

	/**
	 * 载入SD卡 URl图片
	 * 
	 * @param url
	 *            图片的URL
	 * @param img
	 */
	public void loadImage(Context context, String url, ImageView img, boolean isBackground, int pixels) {
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			ImageURLAndCornerSDLoadTask imageLoadTask = new ImageURLAndCornerSDLoadTask();
			// pixels goes fourth, where the task reads it only when more than three parameters
			// arrive.
			imageLoadTask.execute(url, img, isBackground, pixels);
		} else {
			if (isBackground) {
				img.setBackgroundDrawable(FormatTools.getInstance().bitmap2Drawable(
						FileUtils.toRoundedCornerBitmap(bitmap, pixels)));
			} else {
				img.setImageBitmap(FileUtils.toRoundedCornerBitmap(bitmap, pixels));
			}

		}
	}

	/**
	 * 加入一级缓存
	 */
	public void addImage2Cache(String url, Bitmap value) {
		// Null URLs or bitmaps are ignored, so failed loads never enter the cache.
		if (value == null || url == null)
			return;
		synchronized (mFirstLevelCache) {
			mFirstLevelCache.put(url, value);
		}
	}

	/**
	 * 网络请求异步方式，加载URL图片并处理成圆角
	 */
	class ImageURLAndCornerSDLoadTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		ImageView img;
		boolean isBackground;
		int pixels = 10;// 没给圆角时为 10

		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[0];
			img = (ImageView) params[1];
			isBackground = (Boolean) params[2];
			if (params.length > 3)
				pixels = (Integer) params[3];
			Bitmap bitmap = null;
			// The background case loads the image as is; the other case rounds it here, and
			// onPostExecute then applies the corner radius.
			if (isBackground) {
				bitmap = FileUtils.loadImageFromSDAndUrl(url);
			} else {
				bitmap = FileUtils.toRoundBitmap(FileUtils.loadAvatarFromSDAndUrl(url));
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				if (isBackground) {
					img.setBackgroundDrawable(FormatTools.getInstance().bitmap2Drawable(
							FileUtils.toRoundedCornerBitmap(result, pixels)));
				} else {
					img.setImageBitmap(FileUtils.toRoundedCornerBitmap(result, pixels));
				}
				// The cache gets the bitmap before corner rounding, so later hits apply corners
				// again on display.
				addImage2Cache(url, result);
			}
		}
	}

	/**
	 * 网络请求异步方式，加载URL图片
	 */
	class ImageURLAndSDLoadTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		ImageView img;
		boolean isBackground;

		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[0];
			img = (ImageView) params[1];
			isBackground = (Boolean) params[2];
			Bitmap bitmap = null;
			if (isBackground) {
				bitmap = FileUtils.loadImageFromSDAndUrl(url);
			} else {
				bitmap = FileUtils.toRoundBitmap(FileUtils.loadAvatarFromSDAndUrl(url));
			}
			return bitmap;
		}

		/**
		 * onPostExecute runs on the main thread, so the view update and the first-level insert
		 * happen there.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				if (isBackground) {
					img.setBackgroundDrawable(FormatTools.getInstance().bitmap2Drawable(result));
				} else {
					img.setImageBitmap(result);
				}
				addImage2Cache(url, result);
			}
		}
	}

	/**
	 * 网络请求异步方式，加载URL图片
	 */
	class ImageURLTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		ImageView imageView;

		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[0];
			imageView = (ImageView) params[1];

			// The loaded avatar is always rounded, and onPostExecute shows and caches it only when
			// the result is non-null.
			return FileUtils.toRoundBitmap(FileUtils.loadAvatarFromSDAndUrl(url));
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				addImage2Cache(url, result);
				imageView.setImageBitmap(result);
			}
		}
	}
}
