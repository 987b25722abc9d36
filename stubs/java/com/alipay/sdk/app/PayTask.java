// Stand-in for the Alipay SDK (a billing service, not rebuilt): no payment can be made here, so
// every order answers unpaid, as the SDK does when the user leaves the payment (status 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={支付未完成};result={}";
	}
}
