/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.SendMessageToWX (the SDK is not
 * served by any package registry), with only the members the app uses.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** Moments (朋友圈); the default scene 0 is a chat. */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
