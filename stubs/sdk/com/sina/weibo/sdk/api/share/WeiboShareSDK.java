/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.share.WeiboShareSDK (the SDK is not
 * served by any package registry), with only the member the app calls. Its handle answers as the
 * SDK does on a phone without the Weibo app: checkEnvironment(true) throws WeiboShareException
 * "微博客户端未安装", and the app shows that message.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboShareException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShareSDK {

	/** Requests handed to sendRequest, oldest first; with no Weibo app the app sends none. */
	public static final List<BaseRequest> SENT = Collections.synchronizedList(new ArrayList<BaseRequest>());

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return false;
			}

			@Override
			public boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException {
				throw new WeiboShareException("微博客户端未安装");
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return false;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return -1;
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				SENT.add(request);
				return false;
			}
		};
	}
}
