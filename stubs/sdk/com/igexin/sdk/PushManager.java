/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.PushManager (the SDK is not served by any
 * package registry). It has only the member the app calls, and it delivers nothing by itself:
 * no push service runs here, so no clientid (action 10002) or message (action 10001) broadcast
 * ever comes from it. A test or a developer sends those broadcasts to IMessagingReceiver as the
 * push service would.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/** Would start the push service for the application; the stand-in does nothing. */
	public void initialize(Context context) {
	}
}
