// com.common.utils 库的替身 (stand-in), 原库无法获得
package com.common.utils;

import android.util.Log;

public class DLog {

	public static void d(String msg) {
		Log.d("DLog", msg);
	}
}
