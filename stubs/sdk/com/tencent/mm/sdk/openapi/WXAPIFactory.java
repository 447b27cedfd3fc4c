/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (the SDK is not
 * served by any package registry), with only the member the app calls. Its handle records each
 * request it is asked to send in SENT, in order, and answers true as WeChat would on accepting it;
 * nothing leaves the process.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

	/** Every request sent through any handle, oldest first. */
	public static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// Answers true for any id, while the SDK answers false when WeChat is not
				// installed.
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				SENT.add(req);
				return true;
			}
		};
	}
}
