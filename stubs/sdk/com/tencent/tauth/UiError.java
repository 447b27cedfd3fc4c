/*
 * Stand-in for the QQ open SDK's com.tencent.tauth.UiError (the SDK is not served by any package
 * registry); the app only names the type. The stand-in Tencent never reports an error.
 */
package com.tencent.tauth;

public class UiError {
}
