/*
 * Settings menu. onCreate routes each menu row and the top bar's return button to a single
 * onClick, which dispatches on the view id. From there it opens the profile, password, about or
 * web payment page, checks for updates, logs out or exits. Logging out first ends the QQ session
 * when the login type is 1, then resets the login type and room id and returns to login. The
 * return button and the back key both go through turnBack, which opens the teacher or home screen
 * by user type.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.EbhManager;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.TopBar;
import com.tencent.tauth.Tencent;

import java.net.URLEncoder;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	TopBar topBar;
	View updateInfo;

	View updatePassword;
	View check;
	View about;
	View logout;
	View exit;
	View pay;
	View history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		topBar = new TopBar(this, "设置", true);
		// The return button shares this onClick, under the id top_bar_return.
		topBar.setOnReturnClick(this);
		
		logout = (View) findViewById(R.id.setting_logout);
		exit = (View) findViewById(R.id.setting_exit);
		logout.setOnClickListener(this);
		exit.setOnClickListener(this);
		
		check = (View) findViewById(R.id.setting_check);
		check.setOnClickListener(this);
		
		about = (View) findViewById(R.id.setting_about);
		about.setOnClickListener(this);
		
		updatePassword = (View) findViewById(R.id.setting_update_password);
		updatePassword.setOnClickListener(this);
		
		updateInfo = (View) findViewById(R.id.setting_update_info);
		updateInfo.setOnClickListener(this);
		
		pay = (View) findViewById(R.id.setting_pay);
		pay.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setting_update_info:
				Intent intent = new Intent(this, UserBaseInfoActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_update_password:
				intent = new Intent(this, UpdatePasswordActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_pay:
				intent = new Intent(this, WebActivity.class);
				// k is URL-encoded so that any reserved characters in it survive inside the query
				// string.
				intent.putExtra("url", "https://wap.eduroom.example/shop/school.html?k="+ URLEncoder.encode(SettingHelper.getK(this)));
				startActivity(intent);
				break;
				
			case R.id.setting_check:
				HttpHelper.getInstance().checkUpdate(this);
				break;
			case R.id.setting_logout:
				// Only login type 1 (QQ) needs its own session logout; other types fall straight
				// through to the shared reset.
				switch (SettingHelper.getLoginType(mContext)) {
					case 1:
						// QQ 登录需单独注销
						Tencent qqTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
						qqTencent.logout(getApplicationContext());
						break;
				}
				
				// The login type is reset to -1 and the stored room id is cleared before the login
				// screen is opened.
				SettingHelper.setLoginType(mContext, -1);
				SettingHelper.setRoomID(this, null);
				intent = new Intent(this, LoginActivity.class);
				startActivityAndFinish(intent);
				break;

			case R.id.setting_exit:
				EbhManager.getInstance().exit();
				break;
			case R.id.setting_about:
				intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.top_bar_return:
				turnBack();
				break;
		}
	}
	
	private void turnBack() {
		switch (SettingHelper.getUserType(mContext)) {
			case 1:
				startActivityAndFinish(new Intent(this, TeatherActivity.class));
				break;
			case 0:
				startActivityAndFinish(new Intent(this, NewHomeActivity.class));
				break;
		}
		// finish() also closes this screen when the user type is neither 0 nor 1 and no other
		// screen was started.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first, non-repeated back press is handled, so a held key calls turnBack once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			turnBack();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
