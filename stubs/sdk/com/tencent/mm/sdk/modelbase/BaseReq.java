/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelbase.BaseReq (the SDK is not served
 * by any package registry), with only the member the app sets.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
}
