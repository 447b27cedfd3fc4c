/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.component.Authorize (the SDK
 * is not served by any package registry): the SDK's web login page, opened when the Tencent Weibo
 * app is not installed. That page cannot be reached from here, so this screen closes at once as a
 * cancelled login does, and no token is saved.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

public class Authorize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
