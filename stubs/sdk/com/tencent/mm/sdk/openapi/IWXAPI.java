/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.openapi.IWXAPI (the SDK is not served by
 * any package registry), with only the members the app calls. The handle that WXAPIFactory gives
 * sends nothing to WeChat: it keeps each request in WXAPIFactory.SENT, where a test reads it.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
