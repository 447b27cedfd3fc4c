/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.api.WeiboAPI (the SDK is not
 * served by any package registry), with only the member the app calls. Nothing is posted to
 * Tencent Weibo: reAddWeibo keeps the text in POSTED, where a test reads it, and answers the
 * callback with a successful result, as the service does for a valid token.
 */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboAPI {

	/** The text of every post asked for, oldest first. */
	public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

	public WeiboAPI(AccountModel account) {
	}

	/** Posts a weibo; only the text is used here (the app sends no picture, video or music). */
	public void reAddWeibo(Context context, String content, String pic, String videoUrl, String musicUrl,
			String musicTitle, String musicAuthor, HttpCallback callback, Class<?> cls, int requestFormat) {
		POSTED.add(content);
		// Calls back inside this call, while the SDK sends the post over HTTP and calls back when
		// the answer arrives.
		callback.onResult(new ModelResult(true, false, null));
	}
}
