/*
 * Splash screen that stores the display size and application context in SettingHelper. After two
 * seconds it picks a login path from the saved login type. Password and QQ login both end in a
 * DoLogin POST. On status 0, DoLogin stores the profile and the key "k", sets the user type from
 * the role, and chains into DoGetRoomList with that key. DoGetRoomList then opens the home screen
 * for the user type or the room picker. Failure paths open LoginActivity or SelectRoomActivity
 * through startActivityAndFinish.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// Stored in pixels so later screens can read the display size from SettingHelper.
		SettingHelper.setScreamWidth(getWindowManager().getDefaultDisplay().getWidth());
		SettingHelper.setScreamHeight(getWindowManager().getDefaultDisplay().getHeight());
		// Cleared on every launch of this screen.
		SettingHelper.hasCheckApkUpdate = false;
		SettingHelper.setApplicationContext(getApplicationContext());

		// The Handler is made on the main thread, so the runnable runs there after 2000 ms.
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				// Login type 0 is saved user and password, 1 is QQ, 2 calls sinaLogin, and any
				// other value opens the manual login screen.
				switch (SettingHelper.getLoginType(mContext))
				{
				case 0:
					login();
					break;
				case 1:
					qqLogin();
					break;
				case 2:
					sinaLogin();
					break;
				default:
					startActivityAndFinish(new Intent(mContext, LoginActivity.class));
					break;
				}
			}
		}, 2000);

	}

	private void sinaLogin()
	{
	}

	@SuppressWarnings("deprecation")
	private void qqLogin()
	{
		Tencent tencent = Tencent.createInstance("QQ_APP_ID", mContext);
		// The saved openid, access token and expiry are set on the instance before login is called
		// with the get_simple_userinfo scope.
		tencent.setOpenId(SettingHelper.getQQOpenId(mContext));
		tencent.setAccessToken(SettingHelper.getQQAccessToken(mContext), SettingHelper.getQQExpiresIn(mContext));
		tencent.login(this, "get_simple_userinfo",
				new IUiListener()
				{

					@Override
					public void onError(UiError arg0)
					{
						startActivityAndFinish(new Intent(mContext, LoginActivity.class));
					}

					@Override
					public void onComplete(Object response)
					{
						JSONObject jObject = (JSONObject) response;
						LOG.D("qqLogin ret=" + jObject.optInt("ret"));
						try
						{
							// A ret of 0 leads to a server login with the saved openid and token;
							// any other ret, an error or a cancel opens the login screen.
							if (jObject.getInt("ret") == 0)
							{
								ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("openid", SettingHelper.getQQOpenId(mContext)));
								nameValuePairs.add(new BasicNameValuePair("access_token", SettingHelper.getQQAccessToken(mContext)));
								nameValuePairs.add(new BasicNameValuePair("version", "1.9.12"));
								nameValuePairs.add(new BasicNameValuePair("from", "2"));
								new DoLogin(WelcomeActivity.this, nameValuePairs, "https://api.service.example/qqlogin").execute();
							} else
							{
								startActivityAndFinish(new Intent(mContext, LoginActivity.class));
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
							startActivityAndFinish(new Intent(mContext, LoginActivity.class));
						}
					}

					@Override
					public void onCancel()
					{
						startActivityAndFinish(new Intent(mContext, LoginActivity.class));
					}
				});
	}

	public void login()
	{
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The saved credentials are sent together with the same fixed version and "from" values
		// that the QQ path uses.
		nameValuePairs.add(new BasicNameValuePair("user", SettingHelper.getUserId(this)));
		nameValuePairs.add(new BasicNameValuePair("passwd", SettingHelper.getUserPassword(this)));
		nameValuePairs.add(new BasicNameValuePair("version", "1.9.12"));
		nameValuePairs.add(new BasicNameValuePair("from", "2"));
		new DoLogin(this, nameValuePairs, "https://api.service.example/login").execute();
	}

	/**
	 * Second step of the chain: it receives the room list for the key "k" and chooses the next
	 * screen.
	 */
	class DoGetRoomList extends DoHttpPostBase
	{
		public DoGetRoomList(BaseActivity activity, ArrayList<NameValuePair> nameValuePairs, String url)
		{
			super(activity, nameValuePairs, url);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (isSucceed())
			{
				try
				{
					JSONArray jsonArray = new JSONArray(getResult());
					// With exactly one room, that room is saved and the user goes straight to the
					// home screen for type 0 or type 1; any other type opens nothing.
					if (jsonArray.length() == 1)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						SettingHelper.setRoomID(getActivity(), jsonObject.getString("rid"));
						SettingHelper.setRoomName(getActivity(), jsonObject.getString("rname"));
						switch (SettingHelper.getUserType(mContext))
						{
						case 0:
							startActivityAndFinish(new Intent(mContext, NewHomeActivity.class));
							break;
						case 1:
							startActivityAndFinish(new Intent(mContext, TeatherActivity.class));
							break;
						}
					} else
					{
						// With zero or several rooms and no saved room, the user must pick one.
						if (SettingHelper.getRoomID(getActivity()) == null)
						{
							startActivityAndFinish(new Intent(mContext, SelectRoomActivity.class));
						} else
						{
							// only the first room of the list is compared with the saved one
							if (jsonArray.length() > 0)
							{
								JSONObject jsonObject = jsonArray.getJSONObject(0);
								// Only the first listed room is kept, and only when its rid
								// matches the saved one; e.g. saved "12" with list ["12","15"]
								// goes home, ["15","12"] goes to selection.
								if (jsonObject.getString("rid").equals(SettingHelper.getRoomID(getActivity())))
								{
									SettingHelper.setRoomName(getActivity(), jsonObject.getString("rname"));
									switch (SettingHelper.getUserType(mContext))
									{
									case 0:
										startActivityAndFinish(new Intent(mContext, NewHomeActivity.class));
										break;
									case 1:
										startActivityAndFinish(new Intent(mContext, TeatherActivity.class));
										break;
									}
								} else
								{
									startActivityAndFinish(new Intent(mContext, SelectRoomActivity.class));
								}
							} else
							{
								startActivityAndFinish(new Intent(mContext, SelectRoomActivity.class));
							}
						}
					}
				} catch (JSONException e)
				{
					// A malformed list or a missing field also falls back to room selection.
					startActivityAndFinish(new Intent(mContext, SelectRoomActivity.class));
				}
			} else
			{
				startActivityAndFinish(new Intent(mContext, SelectRoomActivity.class));
			}
		}
	}

	/**
	 * First step of the chain: it handles the login response from either login path.
	 */
	class DoLogin extends DoHttpPostBase
	{
		public DoLogin(BaseActivity context, ArrayList<NameValuePair> nameValuePairs, String url)
		{
			super(context, nameValuePairs, url);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (isSucceed())
			{
				try
				{
					JSONObject jsonObject = new JSONObject(getResult());

					int status = jsonObject.getInt("status");
					// Status 0 means success; any other status opens the login screen.
					if (status == 0)
					{
						SettingHelper.setFaceUrl(getActivity(), jsonObject.getString("face"));
						SettingHelper.setRealname(getActivity(), jsonObject.getString("realname"));
						SettingHelper.setNickname(getActivity(), jsonObject.getString("nickname"));
						SettingHelper.setCredit(getActivity(), jsonObject.getInt("credit"));
						SettingHelper.setK(getActivity(), jsonObject.getString("k"));
						// Role "t" maps to user type 1 (TeatherActivity); any other role maps to 0
						// (NewHomeActivity).
						if (jsonObject.getString("role").equals("t"))
						{
							SettingHelper.setUserType(mContext, 1);
						} else
						{
							SettingHelper.setUserType(mContext, 0);
						}
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("k", jsonObject.getString("k")));
						// The key just stored is sent as the only parameter of the room-list
						// request.
						new DoGetRoomList(getActivity(), nameValuePairs, "https://api.service.example/room").execute();
					} else
					{
						startActivityAndFinish(new Intent(mContext, LoginActivity.class));
					}
				} catch (JSONException e)
				{
					// A missing field sends the user to the login screen, even if earlier fields
					// were already stored.
					startActivityAndFinish(new Intent(mContext, LoginActivity.class));
				}
			} else
			{
				startActivityAndFinish(new Intent(mContext, LoginActivity.class));
			}
		}
	}
}
