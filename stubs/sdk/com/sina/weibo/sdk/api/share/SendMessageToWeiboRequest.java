/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest (the
 * SDK is not served by any package registry), with only the member the app sets.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {

	public WeiboMessage message;
}
