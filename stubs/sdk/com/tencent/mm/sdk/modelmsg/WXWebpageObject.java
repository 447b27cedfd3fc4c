/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXWebpageObject (the SDK is not
 * served by any package registry), with only the member the app sets.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

	public String webpageUrl;
}
