/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.component.sso.WeiboToken (the
 * SDK is not served by any package registry), with only the fields the app reads.
 */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

	public String accessToken;
	/** Seconds the token lasts. */
	public long expiresIn;
	public String openID;
}
