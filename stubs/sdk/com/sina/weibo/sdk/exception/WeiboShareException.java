/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.exception.WeiboShareException (the SDK is
 * not served by any package registry).
 */
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends Exception {

	public WeiboShareException(String message) {
		super(message);
	}
}
