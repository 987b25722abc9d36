// Stand-in for the QQ sign-in SDK (a sign-in service, not rebuilt): the error type of IUiListener.
package com.tencent.tauth;

public class UiError {
}
