/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.component.sso.AuthHelper (the
 * SDK is not served by any package registry), with only the members the app calls. It answers as
 * a signed-in Tencent Weibo app does: auth hands the registered listener a new token for one week.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

import java.util.UUID;

public class AuthHelper {

	private static final long WEEK_SECONDS = 7 * 24 * 3600;

	private static OnAuthListener listener;

	private AuthHelper() {
	}

	public static void register(Context context, long appId, String appSecret, OnAuthListener authListener) {
		listener = authListener;
	}

	public static void auth(Context context, String extra) {
		if (listener != null) {
			WeiboToken token = new WeiboToken();
			token.accessToken = UUID.randomUUID().toString().replace("-", "");
			token.expiresIn = WEEK_SECONDS;
			token.openID = UUID.randomUUID().toString().replace("-", "");
			// Reached inside auth itself, while the SDK calls back only after the Tencent Weibo
			// app answers.
			listener.onAuthPassed("weibo", token);
		}
	}
}
