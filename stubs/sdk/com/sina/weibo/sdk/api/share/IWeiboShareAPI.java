/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboShareAPI (the SDK is not
 * served by any package registry), with only the members the app calls.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI {

	boolean registerApp();

	/** Throws when the Weibo app is missing or unusable. */
	boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException;

	boolean isWeiboAppSupportAPI();

	int getWeiboAppSupportAPI();

	boolean sendRequest(BaseRequest request);
}
