/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.network.HttpCallback (the SDK
 * is not served by any package registry).
 */
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {

	void onResult(Object object);
}
