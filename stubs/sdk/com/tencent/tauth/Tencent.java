/*
 * Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (the SDK is not served by any package
 * registry), with only the members the app calls. Nothing goes to QQ: shareToQQ keeps the share
 * parameters it was given in SHARED, where a test reads them, and reports the share complete to
 * the listener, as QQ does when the user sends it.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tencent {

	/** The parameters of every share asked for, oldest first. */
	public static final List<Bundle> SHARED = Collections.synchronizedList(new ArrayList<Bundle>());

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		SHARED.add(new Bundle(params));
		// Calls back inside shareToQQ itself, while the SDK calls back only after QQ's share
		// screen returns.
		listener.onComplete(null);
	}
}
