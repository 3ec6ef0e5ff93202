/*
 * Derives every cache path from one folder under external storage, read once at class load, and
 * offers bitmap helpers: circle and rounded-corner crops, URL images cached to a folder before
 * being decoded, and local files decoded with a power-of-two sample size that keeps the width
 * within a limit.
 */
package com.lannelor.yueke.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 文件夹与图片工具
 */
public class FileUtils {
	/**
	 * Fixed at class load, so a later change of the storage directory does not move any of these
	 * paths; AppTest keeps that directory the same in every test.
	 */
	public static final String FileSDAllFolder = Environment.getExternalStorageDirectory().getPath() + File.separator + "yongFolder";
	public static final String FileCaCheImageFolder = FileSDAllFolder + File.separator + "images";//图片缓存, AsynImageLoader 也用它
	public static final String FileCaCheImage2Folder = FileSDAllFolder + File.separator + "CacheImage2";//手写图片
	public static final String FileCaCheMarkFolder = FileSDAllFolder + File.separator + "CacheMark";
	public static final String FileCaCheAvatarFolder = FileSDAllFolder + File.separator + "CacheAvatar";//头像缓存
	public static final String FileSDVideoFolder = FileSDAllFolder + File.separator + "Video";
	public static final String FileCaCheCameraFolder = FileSDAllFolder + File.separator + "CacheCamera";
	public static final String FileUpdateFolder = FileSDAllFolder + File.separator + "Update";//自动更新文件

	/** 缩略图的最大宽度 */
	private static final int NATIVE_IMAGE_WIDTH = 200;

	/**
	 * 裁成圆形, 圆外透明
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// Centre crop: a 100x60 bitmap gives size 60, left 20 and top 0, so the middle 60x60
		// square is used.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps source pixels only where the circle was drawn, leaving the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 圆角, 半径 pixels
	 */
	public static Bitmap toRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
		// Only the area under the rounded rectangle keeps the bitmap's pixels; the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * 图片: 先读 FileCaCheImageFolder 中的缓存, 没有时先下载
	 */
	public static Bitmap loadImageFromSDAndUrl(String url) {
		return loadFromSDAndUrl(FileCaCheImageFolder, url);
	}

	/**
	 * 头像: 先读 FileCaCheAvatarFolder 中的缓存, 没有时先下载
	 */
	public static Bitmap loadAvatarFromSDAndUrl(String url) {
		return loadFromSDAndUrl(FileCaCheAvatarFolder, url);
	}

	// 缓存文件名与 AsynURLLocalImageLoader 相同
	private static Bitmap loadFromSDAndUrl(String folder, String url) {
		String path = folder + File.separator + url.replace("http://", "").replace("/", "_").replace("?", "_");
		// Downloads only when no file exists; a failed download leaves no file, so the next call
		// tries again and this one returns null.
		if (!new File(path).exists()) {
			saveUrlImageToSD(path, url);
		}
		return getSDCardImg(path);
	}

	/**
	 * 下载图片到 path, 失败时不留文件
	 */
	public static void saveUrlImageToSD(String path, String url) {
		try {
			InputStream is = new URL(url).openStream();
			FileOutputStream fos = new FileOutputStream(path);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			} finally {
				fos.close();
				is.close();
			}
		} catch (Exception e) {
			Log.e("HDD", "saveUrlImageToSD " + e);
			// Deleting the partial file keeps a broken image from counting as a cache hit.
			new File(path).delete();
		}
	}

	/**
	 * 读取图片文件, 不存在时为 null
	 */
	public static Bitmap getSDCardImg(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 本地图片的缩略图
	 */
	public static Bitmap getNativeImage(String path) {
		return decodeFile(path, NATIVE_IMAGE_WIDTH);
	}

	/**
	 * 本地图片, 缩放到屏幕宽度以内
	 */
	public static Bitmap getNativeImageForAppointSize(String path) {
		return decodeFile(path, Resources.getSystem().getDisplayMetrics().widthPixels);
	}

	private static Bitmap decodeFile(String path, int maxWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size; then inSampleSize doubles until width/sample fits,
		// so 1000 wide with limit 200 goes 1, 2, 4, 8 and gives 125.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// An undecodable file leaves outWidth below 1, so the loop stops at 1 and the second pass
		// returns null.
		while (options.outWidth / options.inSampleSize > maxWidth) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
