/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage (the SDK is not
 * served by any package registry), with only the members the app uses.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	/** JPEG thumbnail; WeChat refuses more than 32 KB. */
	public byte[] thumbData;

	/**
	 * Takes only a WXWebpageObject, while the SDK's constructor takes any IMediaObject.
	 */
	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}
}
