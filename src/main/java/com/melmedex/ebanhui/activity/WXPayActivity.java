package com.melmedex.ebanhui.activity;

import android.os.Bundle;

import com.melmedex.ebanhui.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's pay answers, delivered to <package>.wxapi.WXPayEntryActivity (an alias of this screen):
 * the SDK hands the answer to onResp, which closes the pay page with its result.
 */
public class WXPayActivity extends BaseActivity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpay);
		WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq arg0) {
	}

	@Override
	public void onResp(BaseResp resp) {
		WebActivity.getWebActivity().finishWithResult(resp.errCode == BaseResp.ERR_OK ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

}
