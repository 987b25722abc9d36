/*
 * Routes debug and error messages to android.util.Log under one fixed tag, with the two-argument
 * forms writing tag:msg.
 */
package com.melmedex.ebanhui.util;

import android.util.Log;

/**
 * API的日志输出工具类
 */
public class LOG {

	private final static String baseTag = "ebanhui";

	public LOG() {
	}

	public static void D(String msg) {
		Log.d(baseTag, msg);
	}

	public static void D(String tag, String msg) {
		Log.d(baseTag, tag + ":" + msg);
	}

	public static void E(String msg) {
		Log.e(baseTag, msg);
	}

	public static void E(String tag, String msg) {
		Log.e(baseTag, tag + ":" + msg);
	}

}
