// Stand-in for the WeChat SDK (a billing service, not rebuilt): an answer from WeChat; errCode 0 is
// paid, -2 is the user leaving the payment.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public static final int ERR_OK = 0;
	public static final int ERR_USER_CANCEL = -2;

	public int errCode;
}
