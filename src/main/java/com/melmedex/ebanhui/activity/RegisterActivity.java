/*
 * Registers a new account, then logs in and picks a room through three chained HTTP requests. A
 * click validates the form and posts it; DoRegsiter, on success, saves the credentials and starts
 * DoLogin; DoLogin stores the profile and key and starts DoGetRoomList with that key;
 * DoGetRoomList routes to the home or room-selection screen. Each request is started from the
 * previous one's onPostExecute, and userId and userPassword are read back from the activity fields
 * after the register reply arrives.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.SettingHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	EditText idEdit;
	EditText passwordEdit;
	EditText passwordConfirmEdit;
	EditText emailEdit;

	View btnRegsiter;
	View btnReturn;

	/**
	 * Filled on the register click and read again by DoRegsiter to save the credentials and log
	 * in.
	 */
	String userId;
	String userPassword;
	String userEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		idEdit = (EditText) findViewById(R.id.regsiter_id_edit);
		passwordEdit = (EditText) findViewById(R.id.regsiter_password_edit);
		passwordConfirmEdit = (EditText) findViewById(R.id.regsiter_password_comfirm_edit);
		emailEdit = (EditText) findViewById(R.id.regsiter_email_edit);

		btnRegsiter = findViewById(R.id.regsiter_btn);
		btnRegsiter.setOnClickListener(this);
		btnReturn = findViewById(R.id.regsiter_return);
		btnReturn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regsiter_btn:
			userId = idEdit.getText().toString();
			userPassword = passwordEdit.getText().toString();
			userEmail = emailEdit.getText().toString();
			// Checks run in order name, password, email, then confirmation; the first failure
			// shows its message and returns without sending anything.
			if (userId == null || userId.equals("")) {
				showMessage("用户名不能为空！");
				return;
			}

			if (userPassword == null || userPassword.equals("")) {
				showMessage("密码不能为空！");
				return;
			}
			if (userEmail == null || userEmail.equals("")) {
				showMessage("邮箱不能为空！");
				return;
			}
			if (!passwordConfirmEdit.getText().toString().equals(userPassword)) {
				showMessage("密码不一致！");
				return;
			}
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user", userId));
			params.add(new BasicNameValuePair("passwd", userPassword));
			params.add(new BasicNameValuePair("email", userEmail));
			// The request runs asynchronously, so "开始注册" is shown before any reply.
			new DoRegsiter(this, params, "https://api.school.example/reg").execute();
			showMessage("开始注册");
			break;

		case R.id.regsiter_return:
			finish();
			break;
		default:
			break;
		}
	}

	class DoRegsiter extends DoHttpPostBase {
		public DoRegsiter(BaseActivity context, ArrayList<NameValuePair> params,
				String urlString) {
			super(context, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failed request leaves the screen as it is, with no message added here.
			if (isSucceed()) {
				try {
					JSONObject jsonObject = new JSONObject(getResult());
					int status = jsonObject.getInt("status");
					// Status 0 is success, 1 carries a server message in "msg"; any other status
					// is ignored.
					switch (status) {
					case 0:
						showMessage("注册成功");
						// The saved credentials are sent straight to login, together with fixed
						// "version" and "from" values.
						SettingHelper.setUserId(mContext, userId);
						SettingHelper.setUserPassword(mContext, userPassword);

						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("user", userId));
						params.add(new BasicNameValuePair("passwd",
								userPassword));
						params.add(new BasicNameValuePair("version",
								"1.9.12"));
						params.add(new BasicNameValuePair("from", "2"));
						new DoLogin(getActivity(), params,
								"https://api.school.example/login").execute();
						break;
					case 1:
						String msg = jsonObject.getString("msg");
						showMessage(msg);
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					// A reply that is not the expected JSON shows an error with the raw reply
					// appended.
					showMessage("网络错误，请重新登录" + getResult());
				}
			}
		}
	}

	/**
	 * Logs in with the new account; on status 0 it stores face, realname, nickname, credit and k,
	 * then fetches the room list with k. A nonzero status does nothing. A failed request or bad
	 * reply opens LoginActivity and finishes with RESULT_OK. Fields saved before a parse error
	 * stay saved, since the setters run one by one.
	 */
	class DoLogin extends DoHttpPostBase {

		public DoLogin(BaseActivity context, ArrayList<NameValuePair> params,
				String urlString) {
			super(context, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isSucceed()) {
				try {
					JSONObject jsonObject = new JSONObject(getResult());
					int statusId = jsonObject.getInt("status");
					if (statusId == 0) {
						SettingHelper.setFaceUrl(getActivity(),
								jsonObject.getString("face"));
						SettingHelper.setRealname(getActivity(),
								jsonObject.getString("realname"));
						SettingHelper.setNickname(getActivity(),
								jsonObject.getString("nickname"));
						SettingHelper.setCredit(getActivity(),
								jsonObject.getInt("credit"));
						SettingHelper.setK(getActivity(),
								jsonObject.getString("k"));

						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("k", jsonObject
								.getString("k")));
						new DoGetRoomList(getActivity(), params,
								"https://api.school.example/room").execute();

					}
				} catch (JSONException e) {
					startActivity(new Intent(getActivity(),
							LoginActivity.class));
					setResult(RESULT_OK);
					finish();
				}
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Routes by the room list: one room becomes the current room and opens HomeActivity; otherwise
	 * the saved room id decides between HomeActivity and SelectRoomActivity. Every branch sets
	 * RESULT_OK and finishes.
	 */
	class DoGetRoomList extends DoHttpPostBase {

		public DoGetRoomList(BaseActivity context, ArrayList<NameValuePair> params,
				String urlString) {
			super(context, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isSucceed()) {
				try {
					JSONArray jsonArray = new JSONArray(getResult());
					// The count is saved for every parsed reply, including an empty list.
					SettingHelper.setRoomCount(getActivity(), jsonArray.length());

					if (jsonArray.length() == 1) {
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						SettingHelper.setRoomID(getActivity(),
								jsonObject.getString("rid"));
						SettingHelper.setRoomName(getActivity(),
								jsonObject.getString("rname"));
						startActivity(new Intent(getActivity(),
								HomeActivity.class));
						setResult(RESULT_OK);
						finish();
					} else {
						String defaultRid = SettingHelper.getRoomID(getActivity());
						// No saved room id means the user must choose, even if the list has rooms.
						if (defaultRid == null) {
							startActivity(new Intent(getActivity(),
									SelectRoomActivity.class));
							setResult(RESULT_OK);
							finish();
						} else if (jsonArray.length() > 0) {
							// only the first room is compared with the saved one
							JSONObject jsonObject = jsonArray.getJSONObject(0);
							// Rooms [A, B] with B saved still lead to room selection, because only
							// A is checked.
							if (jsonObject.getString("rid").equals(defaultRid)) {
								SettingHelper.setRoomName(getActivity(), jsonObject.getString("rname"));
								startActivity(new Intent(getActivity(),
										HomeActivity.class));
								setResult(RESULT_OK);
								finish();
							} else {
								startActivity(new Intent(getActivity(),
										SelectRoomActivity.class));
								setResult(RESULT_OK);
								finish();
							}
						} else {
							startActivity(new Intent(getActivity(),
									SelectRoomActivity.class));
							setResult(RESULT_OK);
							finish();
						}
					}
				} catch (JSONException e) {
					// Bad replies and failed requests both fall back to room selection.
					startActivity(new Intent(getActivity(),
							SelectRoomActivity.class));
					setResult(RESULT_OK);
					finish();
				}
			} else {
				startActivity(new Intent(getActivity(),
						SelectRoomActivity.class));
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
