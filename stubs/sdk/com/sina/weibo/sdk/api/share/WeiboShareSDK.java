/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.share.WeiboShareSDK (the SDK is not
 * served by any package registry), with only the member the app calls. Its handle answers as the
 * SDK does on a phone with a current Weibo app: the environment is usable, the app supports the
 * multi-message API, and sendRequest keeps each request in SENT, where a test reads it; nothing
 * reaches Weibo.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboShareException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShareSDK {

	/** The API level of the Weibo app that this stand-in answers for: one that takes multi-messages. */
	private static final int SUPPORT_API = 10351;

	/** Requests handed to sendRequest, oldest first. */
	public static final List<BaseRequest> SENT = Collections.synchronizedList(new ArrayList<BaseRequest>());

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException {
				// Never throws and ignores showDownloadDialog, unlike the SDK, which throws
				// WeiboShareException when no usable Weibo app is installed.
				return true;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return true;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return SUPPORT_API;
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				SENT.add(request);
				return true;
			}
		};
	}
}
