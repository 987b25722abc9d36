/*
 * Changes the user's password: onClick checks the three fields and posts the key, old and new
 * password, and DoUpdatePassword reads the JSON status from the reply. On status 0 it stores the
 * returned k and the new password and closes the screen; otherwise it shows the server's message.
 * isUpdating blocks further submits while a request is out.
 */
package com.melmedex.ebanhui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity implements
		View.OnClickListener {

	TopBar topBar;
	View btnConfirm;
	EditText editOld, editNew1, editNew2;
	/**
	 * True from sending a request until its onPostExecute, so extra taps in between are ignored.
	 */
	boolean isUpdating;
	/**
	 * Kept because the reply does not carry the password, yet it must be saved on success.
	 */
	String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_password);
		topBar = new TopBar(this, "修改密码", true);
		editOld = (EditText) findViewById(R.id.update_password_old_edit);
		editNew1 = (EditText) findViewById(R.id.update_password_new_edit1);
		editNew2 = (EditText) findViewById(R.id.update_password_new_edit2);

		btnConfirm = findViewById(R.id.update_password_btn);
		btnConfirm.setOnClickListener(this);
		isUpdating = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_password_btn:
			if (!isUpdating) {
				String old = editOld.getText().toString();
				// Each empty field stops with a message; an empty repeat field gets the same
				// mismatch message as a differing one.
				if (old == null || old.equals("")) {
					SettingHelper.showMessage("当前密码不能为空");
					break;
				}
				String new1 = editNew1.getText().toString();
				if (new1 == null || new1.equals("")) {
					SettingHelper.showMessage("新密码不能为空");
					break;
				}
				String new2 = editNew2.getText().toString();
				if (new2 == null || new2.equals("")) {
					SettingHelper.showMessage("两次输入的新密码不一致");
					break;
				}
				// The two new entries must match exactly before anything is sent.
				if (!new1.equals(new2)) {
					SettingHelper.showMessage("两次输入的新密码不一致");
					break;
				}
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("k", SettingHelper
						.getK(UpdatePasswordActivity.this)));
				params.add(new BasicNameValuePair("oldpass", old));
				params.add(new BasicNameValuePair("newpass", new1));
				newPassword = new1;
				new DoUpdatePassword(this, params, "https://i.school.example/upsetting")
						.execute();
				// Cleared again at the start of onPostExecute whatever the outcome.
				isUpdating = true;
			}
			break;

		}
	}

	class DoUpdatePassword extends DoHttpPostBase {

		public DoUpdatePassword(BaseActivity activity,
				ArrayList<NameValuePair> params, String urlString) {
			super(activity, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reset first so the user can retry after any failure.
			isUpdating = false;
			if (isSucceed()) {
				try {
					JSONObject data = new JSONObject(getResult());
					int status = data.getInt("status");
					// Status 0 means success; the reply's new k replaces the stored one along with
					// the new password.
					if (status == 0) {
						SettingHelper.showMessage("修改成功");
						SettingHelper.setK(UpdatePasswordActivity.this.mContext, data.getString("k"));
						SettingHelper.setUserPassword(UpdatePasswordActivity.this.mContext, newPassword);
						finish();
					} else {
						SettingHelper.showMessage("修改失败:" + data.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SettingHelper.showMessage("修改失败:json错误");
				}
			} else {
				SettingHelper.showMessage("修改失败:未知原因");
			}
		}
	}

}
