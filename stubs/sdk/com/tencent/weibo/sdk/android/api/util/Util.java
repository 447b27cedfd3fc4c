/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.api.util.Util (the SDK is not
 * served by any package registry), with only the members the app calls. The token and its details
 * are kept in the app's own preferences, as the SDK does.
 */
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.util.Properties;

public class Util {

	private static final String PREFS = "ANDROID_SDK";

	private Util() {
	}

	public static String getSharePersistent(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void saveSharePersistent(Context context, String key, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** The SDK's own settings; APP_KEY is the app key the app registers with. */
	public static Properties getConfig() {
		// Only APP_KEY is set, while the SDK loads a bundled settings file, so other keys are null
		// here.
		Properties config = new Properties();
		config.setProperty("APP_KEY", "801539524");
		return config;
	}
}
