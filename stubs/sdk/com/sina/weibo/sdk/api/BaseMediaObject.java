/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.BaseMediaObject (the SDK is not served
 * by any package registry): the type of what a single-message share carries.
 */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
