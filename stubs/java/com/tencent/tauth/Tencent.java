// Stand-in for the QQ sign-in SDK (a sign-in service, not rebuilt): it keeps no session, and
// a sign-in can't be made here, so login answers that the user cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void setOpenId(String openId) {
	}

	public void setAccessToken(String accessToken, String expiresIn) {
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		listener.onCancel();
		return 0;
	}

	public void logout(Context context) {
	}
}
