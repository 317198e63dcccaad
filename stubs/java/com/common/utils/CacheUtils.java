/*
 * com.common.utils 库的替身 (stand-in), 原库无法获得
 * 缓存存在 SharedPreferences 中
 */
package com.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheUtils {

	private final SharedPreferences preferences;

	private CacheUtils(Context context) {
		preferences = context.getSharedPreferences("common_utils_cache", Context.MODE_PRIVATE);
	}

	public static CacheUtils get(Context context) {
		return new CacheUtils(context);
	}

	public void put(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	/** 没有缓存时返回 null */
	public String getString(String key) {
		return preferences.getString(key, null);
	}
}
