/*
 * Hands out one instance created at class load; its only job is wrapping a Bitmap in a new
 * BitmapDrawable, and it keeps no other state.
 */
package com.lannelor.yueke.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片格式转换
 */
public class FormatTools {
	private static FormatTools tools = new FormatTools();

	public static FormatTools getInstance() {
		return tools;
	}

	public Drawable bitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}
}
