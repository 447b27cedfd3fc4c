/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.model.AccountModel (the SDK
 * is not served by any package registry): the signed-in account, by its access token, which the
 * stand-in WeiboAPI does not need.
 */
package com.tencent.weibo.sdk.android.model;

public class AccountModel {

	public AccountModel(String accessToken) {
	}
}
