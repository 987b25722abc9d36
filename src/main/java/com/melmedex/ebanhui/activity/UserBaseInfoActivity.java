/*
 * Shows the signed-in user's profile fields and lets each one be changed in a pop-up dialog that
 * posts the change to the server. On creation it requests the current profile with the k value
 * from SettingHelper. DoGetUserBase fills the text views and loads the avatar, from a local file
 * keyed by the MD5 of its URL or else from the network. Each edit dialog posts k plus one field
 * through DoUploadUserBasic, which refetches the profile when the server answers status 0. The
 * isGettingData flag is raised in onCreate and before each upload and lowered when either task
 * finishes; row taps are ignored while it is up. Avatar changes start in showImageSelectDialog and
 * continue through FaceImageEditActivity, with onActivityResult linking the request codes.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.SimpleDialog;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人基本信息界面
 * 
 */
public class UserBaseInfoActivity extends BaseActivity implements
		OnClickListener {

	TopBar topBar;
	ImageView userFace;
	/**
	 * Display-only copies of the server profile; they are overwritten after each successful fetch,
	 * and textRealname's content also decides whether the real-name row may be edited.
	 */
	TextView textRealname, textNickname, textSex, textBirthday,
			textEmail, textQQ, textProfile;
	/**
	 * Tappable rows, one per field; onCreate registers this activity as the click listener of all
	 * eight, and onClick dispatches on their ids.
	 */
	View itemFace, itemRealname, itemNickname, itemSex, itemBirthday,
			itemEmail, itemQQ, itemProfile;
	/**
	 * The one dialog currently on screen; every show method dismisses and replaces it, and the
	 * confirm and cancel handlers act on this field rather than on a local copy.
	 */
	SimpleDialog dialog;
	// 正在获取数据
	boolean isGettingData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_base_info);
		topBar = new TopBar(this, "修改个人信息", true);
		userFace = (ImageView) findViewById(R.id.user_icon);
		textRealname = (TextView) findViewById(R.id.user_realname);
		textNickname = (TextView) findViewById(R.id.user_nickname);
		textSex = (TextView) findViewById(R.id.user_sex);
		textBirthday = (TextView) findViewById(R.id.user_birthday);
		textEmail = (TextView) findViewById(R.id.user_email);
		textQQ = (TextView) findViewById(R.id.user_qq);
		textProfile = (TextView) findViewById(R.id.user_profile);
		itemFace = findViewById(R.id.user_item_face);
		itemFace.setOnClickListener(this);
		itemRealname = findViewById(R.id.user_item_realname);
		itemRealname.setOnClickListener(this);
		itemNickname = findViewById(R.id.user_item_nickname);
		itemNickname.setOnClickListener(this);
		itemSex = findViewById(R.id.user_item_sex);
		itemSex.setOnClickListener(this);
		itemBirthday = findViewById(R.id.user_item_birthday);
		itemBirthday.setOnClickListener(this);
		itemEmail = findViewById(R.id.user_item_email);
		itemEmail.setOnClickListener(this);
		itemQQ = findViewById(R.id.user_item_qq);
		itemQQ.setOnClickListener(this);
		itemProfile = findViewById(R.id.user_item_profile);
		itemProfile.setOnClickListener(this);
		// Raised before the first fetch so that taps arriving before the profile has loaded do
		// nothing; DoGetUserBase.onPostExecute lowers it again.
		isGettingData = true;
		getUserBase();
	}

	@Override
	public void onClick(View v) {
		// Blocks every row, the avatar included, while a fetch or upload is in flight, so only one
		// change is sent at a time from these rows.
		if (isGettingData)
			return;
		switch (v.getId()) {
		case R.id.user_item_face:
			showImageSelectDialog(0);
			break;
		case R.id.user_item_realname:
			// 真实姓名只有为空时才能修改
			String realname = textRealname.getText().toString();
			// The check compares the shown text, so a real name the server returns as an empty
			// string stays editable, while any non-empty value locks the row.
			if(!realname.equals("")){
				SettingHelper.showMessage("该项不能被修改！");
				return;
			}
			showEditRealnameDialog();
			break;
		case R.id.user_item_nickname:
			showEditNicknameDialog();
			break;
		case R.id.user_item_sex:
			showEditSexDialog();
			break;
		case R.id.user_item_birthday:
			showEditBirthdayDialog();
			break;
		case R.id.user_item_email:
			showEditEmailDialog();
			break;
		case R.id.user_item_qq:
			showEditQQDialog();
			break;
		case R.id.user_item_profile:
			showEditProfileDialog();
			break;
		default:
			break;
		}
	}

	// 编辑真实姓名
	private void showEditRealnameDialog() {
		// A dialog left over from an earlier tap is closed and dropped before the new one is
		// built, so at most one edit dialog exists at a time.
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		dialog = new SimpleDialog(this);
		dialog.setContentView(R.layout.dialog_user_basic_edit);
		TextView title = (TextView) dialog
				.findViewById(R.id.dialog_user_basic_edit_title);
		title.setText("真实姓名");
		final EditText editText = (EditText) dialog
				.findViewById(R.id.dialog_user_basic_edit_edit);
		View confirm = dialog.findViewById(R.id.dialog_user_basic_edit_confirm);
		confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The request always carries k first and then exactly one changed field; the
				// server tells fields apart by the parameter name.
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(mContext)));
				arrayList.add(new BasicNameValuePair("realname", editText
						.getText().toString()));
				// Set before execute so that row taps made while the upload runs are ignored until
				// DoUploadUserBasic.onPostExecute clears the flag.
				isGettingData = true;
				new DoUploadUserBasic(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/upsetting").execute();
				// The dialog closes right away without waiting for the server; the user sees
				// success or failure later as a message from DoUploadUserBasic.
				dialog.dismiss();
			}
		});
		View cancel = dialog.findViewById(R.id.dialog_user_basic_edit_cancel);
		cancel.setOnClickListener(new OnDialogCancel());
		dialog.show();
	}

	// 编辑昵称
	private void showEditNicknameDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		dialog = new SimpleDialog(this);
		dialog.setContentView(R.layout.dialog_user_basic_edit);
		TextView title = (TextView) dialog
				.findViewById(R.id.dialog_user_basic_edit_title);
		title.setText("昵称");
		final EditText editText = (EditText) dialog
				.findViewById(R.id.dialog_user_basic_edit_edit);
		View confirm = dialog.findViewById(R.id.dialog_user_basic_edit_confirm);
		confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(mContext)));
				arrayList.add(new BasicNameValuePair("nickname", editText
						.getText().toString()));
				isGettingData = true;
				new DoUploadUserBasic(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/upsetting").execute();
				dialog.dismiss();
			}
		});
		View cancel = dialog.findViewById(R.id.dialog_user_basic_edit_cancel);
		cancel.setOnClickListener(new OnDialogCancel());
		dialog.show();
	}

	// 编辑性别
	private void showEditSexDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		dialog = new SimpleDialog(this);
		// This layout has no confirm or cancel wiring here: tapping a choice uploads it at once
		// and closes the dialog.
		dialog.setContentView(R.layout.dialog_user_basic_sex_checkbox);
		View male = dialog.findViewById(R.id.dialog_user_basic_sex_male);
		male.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(mContext)));
				// Male is sent as "0" and female as "1"; textSex later shows whatever string the
				// server returns for sex, without mapping it back.
				arrayList.add(new BasicNameValuePair("sex", "0"));
				isGettingData = true;
				new DoUploadUserBasic(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/upsetting").execute();
				dialog.dismiss();
			}
		});
		View female = dialog.findViewById(R.id.dialog_user_basic_sex_female);
		female.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(mContext)));
				arrayList.add(new BasicNameValuePair("sex", "1"));
				isGettingData = true;
				new DoUploadUserBasic(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/upsetting").execute();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// 编辑生日
	private void showEditBirthdayDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		dialog = new SimpleDialog(this);
		dialog.setContentView(R.layout.dialog_user_basic_birthday);
		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.dialog_user_basic_birthday_datepicker);
		View confirm = dialog
				.findViewById(R.id.dialog_user_basic_birthday_confirm);
		confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(mContext)));
				int year = datePicker.getYear();
				// DatePicker months count from zero, so 1 is added; picking 5 March 2001 gives
				// year 2001, getMonth() 2 and month 3, sent as "2001-3-5" with no zero padding.
				int month = datePicker.getMonth() + 1;
				int day = datePicker.getDayOfMonth();
				arrayList.add(new BasicNameValuePair("birthday", year + "-"
						+ month + "-" + day));
				isGettingData = true;
				new DoUploadUserBasic(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/upsetting").execute();
				dialog.dismiss();
			}
		});
		View cancel = dialog
				.findViewById(R.id.dialog_user_basic_birthday_cancel);
		cancel.setOnClickListener(new OnDialogCancel());
		dialog.show();
	}

	// 编辑邮箱
	private void showEditEmailDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		dialog = new SimpleDialog(this);
		dialog.setContentView(R.layout.dialog_user_basic_edit);
		TextView title = (TextView) dialog
				.findViewById(R.id.dialog_user_basic_edit_title);
		title.setText("邮箱");
		final EditText editText = (EditText) dialog
				.findViewById(R.id.dialog_user_basic_edit_edit);
		// Only changes the keyboard and input hints; no format check is made before the address is
		// posted.
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		View confirm = dialog.findViewById(R.id.dialog_user_basic_edit_confirm);
		confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(mContext)));
				arrayList.add(new BasicNameValuePair("email", editText
						.getText().toString()));
				isGettingData = true;
				new DoUploadUserBasic(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/upsetting").execute();
				dialog.dismiss();
			}
		});
		View cancel = dialog.findViewById(R.id.dialog_user_basic_edit_cancel);
		cancel.setOnClickListener(new OnDialogCancel());
		dialog.show();
	}

	// 编辑QQ
	private void showEditQQDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		dialog = new SimpleDialog(this);
		dialog.setContentView(R.layout.dialog_user_basic_edit);
		TextView title = (TextView) dialog
				.findViewById(R.id.dialog_user_basic_edit_title);
		title.setText("QQ");
		final EditText editText = (EditText) dialog
				.findViewById(R.id.dialog_user_basic_edit_edit);
		// Limits the keyboard to digits; the text is still sent as a string and may be empty.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		View confirm = dialog.findViewById(R.id.dialog_user_basic_edit_confirm);
		confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(mContext)));
				arrayList.add(new BasicNameValuePair("qq", editText.getText()
						.toString()));
				isGettingData = true;
				new DoUploadUserBasic(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/upsetting").execute();
				dialog.dismiss();
			}
		});
		View cancel = dialog.findViewById(R.id.dialog_user_basic_edit_cancel);
		cancel.setOnClickListener(new OnDialogCancel());
		dialog.show();
	}

	// 编辑个性签名
	private void showEditProfileDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		dialog = new SimpleDialog(this);
		dialog.setContentView(R.layout.dialog_user_basic_profile);
		final EditText editText = (EditText) dialog
				.findViewById(R.id.dialog_user_basic_profile_edit);
		View confirm = dialog
				.findViewById(R.id.dialog_user_basic_profile_confirm);
		confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(mContext)));
				arrayList.add(new BasicNameValuePair("profile", editText
						.getText().toString()));
				isGettingData = true;
				new DoUploadUserBasic(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/upsetting").execute();
				dialog.dismiss();
			}
		});
		View cancel = dialog.findViewById(R.id.dialog_user_basic_profile_cancel);
		cancel.setOnClickListener(new OnDialogCancel());
		dialog.show();
	}

	/**
	 * Only RESULT_OK results are handled, so a cancelled pick or edit leaves the screen as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Intent editFace;
			switch (requestCode) {
			// For request code 2 the returned data URI is forwarded to the editor; codes 1 and 3
			// pass only their type. All three start the editor with request code 0, which returns
			// here.
			case 2:
				editFace = new Intent(this, FaceImageEditActivity.class);
				editFace.putExtra("ebh_type", 2);
				editFace.setData(data.getData());
				startActivityForResult(editFace, 0);
				break;
			case 1:
				editFace = new Intent(this, FaceImageEditActivity.class);
				editFace.putExtra("ebh_type", 1);
				startActivityForResult(editFace, 0);
				break;
			case 3:
				editFace = new Intent(this, FaceImageEditActivity.class);
				editFace.putExtra("ebh_type", 3);
				startActivityForResult(editFace, 0);
				break;
			// Code 0 is the editor's own result, so reaching it means the new avatar has been
			// handled and the profile, including the face URL, must be read again.
			case 0:
				// 头像编辑完成后重新获取用户信息
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("k", SettingHelper
						.getK(this)));
				new DoGetUserBase(UserBaseInfoActivity.this, arrayList,
						"https://i.portal.example/info").execute();
				break;
			default:
				break;
			}
		}
	}

	// 获取用户信息
	private void getUserBase() {
		// Used both at start-up and after every successful upload; it does not raise isGettingData
		// itself.
		ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
		arrayList.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
		new DoGetUserBase(this, arrayList,
				"https://i.portal.example/info").execute();
	}

	/**
	 * Handles the profile response. It is an inner class, so it writes straight into this
	 * activity's views and flag when the request finishes.
	 */
	class DoGetUserBase extends DoHttpPostBase {
		public DoGetUserBase(BaseActivity activity,
				ArrayList<NameValuePair> arrayList, String url) {
			super(activity, arrayList, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Lowered before parsing, so rows become tappable again even when the JSON below fails
			// to parse.
			isGettingData = false;
			LOG.D(getResult());
			JSONObject userBase;
			try {
				userBase = new JSONObject(getResult());
				String userFaceUrl = userBase.getString("face");
				// The MD5 of the face URL serves as the cache file key, so a changed URL misses
				// the cache and leads to a fresh download.
				String faceMd5 = SettingHelper.MD5(userFaceUrl);
				Bitmap image = SettingHelper.getImageFromFile(mContext, faceMd5,
						0);
				// A cached bitmap is shown directly; otherwise the URL, the same key and userFace
				// go to GetImageFromHttp, which keeps the key and view for the downloaded image.
				if (image != null) {
					userFace.setImageBitmap(image);
				} else {
					new GetImageFromHttp(
							mContext, userFaceUrl, true, faceMd5, userFace, loadingView,
							0).execute();
				}
				// Real name and nickname are saved through SettingHelper as well as shown, so
				// other screens can read them without a new request.
				String realname = userBase.getString("realname");
				textRealname.setText(realname);
				SettingHelper.setRealname(mContext, realname);
				String nickname = userBase.getString("nickname");
				textNickname.setText(nickname);
				SettingHelper.setNickname(mContext, nickname);
				textSex.setText(userBase.getString("sex"));
				textBirthday.setText(userBase.getString("birthday"));
				textEmail.setText(userBase.getString("email"));
				textQQ.setText(userBase.getString("qq"));
				textProfile.setText(userBase.getString("profile"));
			} catch (JSONException e) {
				// JSONObject.getString throws when a key is missing, so the fields after the
				// missing one keep their old text and the failure is only printed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the answer to any single-field upload; which field changed does not matter here,
	 * since success reloads the whole profile.
	 */
	class DoUploadUserBasic extends DoHttpPostBase {

		public DoUploadUserBasic(BaseActivity activity,
				ArrayList<NameValuePair> arrayList, String url) {
			super(activity, arrayList, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LOG.D("DoUploadUserBasic", getResult());
			isGettingData = false;
			// Three outcomes: a failed request gives an unknown-reason message, status 0 gives
			// success and a refetch, and any other status shows the server's msg text.
			if (isSucceed()) {
				try {
					JSONObject json = new JSONObject(getResult());
					int status = json.getInt("status");
					// After a success the shown values are replaced by the server's through
					// getUserBase rather than copied from the dialog input.
					if (status == 0) {
						SettingHelper.showMessage("修改成功");
						getUserBase();
					} else
						SettingHelper.showMessage("修改失败:" + json.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
					SettingHelper.showMessage("修改失败:json错误");
				}
			} else
				SettingHelper.showMessage("修改失败:未知原因");
		}
	}

	/**
	 * Shared by the cancel buttons: it only closes the current dialog and sends nothing.
	 */
	class OnDialogCancel implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (dialog != null)
				dialog.dismiss();
		}
	}
}
