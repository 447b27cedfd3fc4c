/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.component.sso.AuthHelper (the
 * SDK is not served by any package registry), with only the members the app calls. It answers as
 * the SDK does on a phone without the Tencent Weibo app: auth reports onWeiBoNotInstalled to the
 * registered listener.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {

	private static OnAuthListener listener;

	private AuthHelper() {
	}

	public static void register(Context context, long appId, String appSecret, OnAuthListener authListener) {
		listener = authListener;
	}

	public static void auth(Context context, String extra) {
		if (listener != null) {
			listener.onWeiBoNotInstalled();
		}
	}
}
