// Stand-in for the WeChat SDK (a billing service, not rebuilt): no payment can be made here, so a
// request is answered unpaid (user left the payment), delivered as WeChat does, to the calling
// app's <package>.wxapi.WXPayEntryActivity, whose handleIntent hands it to the handler.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity"));
				intent.putExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE))
					return false;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
