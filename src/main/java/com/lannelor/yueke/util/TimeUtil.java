/*
 * Formats the current date as year-month-day in the device's default time zone.
 */
package com.lannelor.yueke.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtil {

	/**
	 * 今天的日期, 如 2026-12-17
	 */
	public static String getSystemDataTime() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}
}
