package com.melmedex.ebanhui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.AboutActivity;
import com.melmedex.ebanhui.activity.LoginActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;
import com.melmedex.ebanhui.activity.SettingActivity;
import com.melmedex.ebanhui.activity.TeatherActivity;
import com.melmedex.ebanhui.activity.UpdatePasswordActivity;
import com.melmedex.ebanhui.activity.UserBaseInfoActivity;
import com.melmedex.ebanhui.activity.WXPayActivity;
import com.melmedex.ebanhui.activity.WebActivity;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.SettingHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the update check, the password, log-out, about and the pay pages, against the stand-in server. */
public class SettingsTest extends ProfileJobTest {

	@Test
	public void settingsEntriesAboutLogOutAndLeaving() {
		NewHomeActivity home = home("zhangsan", "123456");
		SettingActivity settings = settings(home);
		int[] entries = {R.id.setting_update_info, R.id.setting_update_password, R.id.setting_pay, R.id.setting_about};
		Class<?>[] screens = {UserBaseInfoActivity.class, UpdatePasswordActivity.class, WebActivity.class, AboutActivity.class};
		Intent opened = null;
		// Each entry is clicked in turn and its intent checked. opened is left holding the last
		// one, the About screen's, which is opened next.
		for (int i = 0; i < entries.length; i++) {
			settings.findViewById(entries[i]).performClick();
			opened = nextStarted(settings);
			assertEquals(screens[i].getName(), screen(opened));
		}

		AboutActivity aboutScreen = open(AboutActivity.class, opened);
		assertEquals("版本 v 1.9.12", text(aboutScreen, R.id.about_version));
		aboutScreen.findViewById(R.id.about_zhuye).performClick();
		// Both About links start an activity whose data is the address shown.
		assertEquals("http://www.school.example/", nextStarted(aboutScreen).getDataString());
		aboutScreen.findViewById(R.id.about_weibo).performClick();
		assertEquals("http://weibo.school.example/", nextStarted(aboutScreen).getDataString());

		// Leaving settings starts the home again and finishes itself. That intent is reused to
		// open a fresh home.
		back(settings);
		Intent left = shadowOf(settings).getNextStartedActivity();
		assertEquals(NewHomeActivity.class.getName(), screen(left));
		assertTrue(settings.isFinishing());

		SettingActivity again = settings(open(NewHomeActivity.class, left));
		// Log-out clears the log-in type, which becomes -1, and the room. The log-in form still
		// holds the user name and password.
		again.findViewById(R.id.setting_logout).performClick();
		LoginActivity login = open(LoginActivity.class, shadowOf(again).getNextStartedActivity());
		assertEquals(-1, SettingHelper.getLoginType(login));
		assertNull(SettingHelper.getRoomID(login));
		assertEquals("zhangsan", text(login, R.id.login_id_edit));
		assertEquals("123456", text(login, R.id.login_password_edit));
	}

	@Test
	public void leavingSettingsReturnsTeacherToTheTeacherScreen() {
		TeatherActivity teacher = open(TeatherActivity.class, enterApp("wanglaoshi", "teach1"));
		teacher.findViewById(R.id.teacher_setting).performClick();
		// This is the same settings screen, reached from the teacher home. Its return button leads
		// back to TeatherActivity rather than the student home.
		SettingActivity settings = open(SettingActivity.class, shadowOf(teacher).getNextStartedActivity());
		settings.findViewById(R.id.top_bar_return).performClick();
		assertEquals(TeatherActivity.class.getName(), screen(shadowOf(settings).getNextStartedActivity()));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void updateCheckOffersThePublishedVersionAndItsDownload() throws Exception {
		NewHomeActivity home = home("zhangsan", "123456");
		SettingActivity settings = settings(home);
		// the home's own check at its start is answered first (a tap during it is told "正在更新")
		waitUntil("the home's update check", () -> !(boolean) ReflectionHelpers.getField(HttpHelper.getInstance(), "isCheckingUpdate"));
		settings.findViewById(R.id.setting_check).performClick();
		waitForToast("已是最新版本");

		// The release is added while holding the store's monitor, so it cannot interleave with
		// other code that synchronizes on the same store object.
		synchronized (store()) {
			store().table("releases").put(new JSONObject().put("version", "1.9.13").put("size", 262144));
		}
		back(settings);
		// The restarted home runs its own check at start, which now finds the new release and
		// shows the offer.
		NewHomeActivity opened = open(NewHomeActivity.class, shadowOf(settings).getNextStartedActivity());
		Dialog offer = waitForDialog(R.id.dialog_check_update_later);
		offer.findViewById(R.id.dialog_check_update_later).performClick();
		// Later only dismisses the offer. The check from settings below offers it again.
		assertFalse(offer.isShowing());

		settings = settings(opened);
		settings.findViewById(R.id.setting_check).performClick();
		waitForDialog(R.id.dialog_check_update_now).findViewById(R.id.dialog_check_update_now).performClick();
		// Update-now replaces the offer with the download dialog, which is now the latest dialog.
		Dialog download = ShadowDialog.getLatestDialog();
		TextView title = (TextView) download.findViewById(R.id.dialog_download_title);
		// the main looper runs one task at a time until the download's first progress shows; it is
		// cancelled before its end (which installs and exits the process) can run
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The 20-second deadline bounds the loop, which would otherwise keep waiting while the
		// title stays at 0%.
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (title.getText().toString().equals("正在下载  0%")) {
				assertTrue("timed out waiting for the download", System.currentTimeMillis() < deadline);
				// An idle looper means the download is still working off the main thread, so the
				// test sleeps 5 ms instead of spinning.
				if (looper.isIdle()) {
					Thread.sleep(5);
				} else {
					// The head of the queue is checked before each task. Running the download's
					// end would install the file and end the process, so the test fails instead.
					assertFalse("the download ended without progress", downloadEndsNext());
					looper.runOneTask();
				}
			}
		} finally {
			// Cancel is in finally, so it runs even when an assertion fails and the download never
			// reaches its end.
			download.findViewById(R.id.dialog_download_cancel).performClick();
		}
		assertFalse(download.isShowing());
		int progress = ((ProgressBar) download.findViewById(R.id.dialog_download_progressbar)).getProgress();
		// Progress is strictly between 0 and 100: some data arrived, but the download was stopped
		// before finishing. The title shows the same number.
		assertTrue(progress > 0 && progress < 100);
		assertEquals("正在下载  " + progress + "%", title.getText().toString());
	}

	/** Whether the main looper's next message is the download's end (what 1, an AsyncTask's result). */
	private static boolean downloadEndsNext() {
		// mMessages is the head of the MessageQueue's linked list, the next message the looper
		// would run. It is read only when the looper is not idle.
		Message next = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
		// AsyncTask posts its result as what 1, with an AsyncTaskResult whose mTask is the task.
		// Its progress goes out as what 2, so matching DoGetApk picks out the download's finish
		// from its progress updates.
		return next.what == 1 && next.obj != null && next.obj.getClass().getName().endsWith("AsyncTaskResult")
				&& ReflectionHelpers.getField(next.obj, "mTask").getClass().getName().endsWith("DoGetApk");
	}

	/**
	 * Waits until the newest dialog is showing and holds the given button, which tells the update
	 * offer apart from any earlier dialog, then returns it.
	 */
	private static Dialog waitForDialog(int button) {
		waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(button) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void passwordChangeSavesTheNewPasswordAndKey() {
		SettingActivity settings = settings(home("zhangsan", "123456"));
		// The key saved before the change is kept for comparison, because a password change makes
		// the app save a new one.
		String oldKey = SettingHelper.getK(settings);
		settings.findViewById(R.id.setting_update_password).performClick();
		UpdatePasswordActivity screen = open(UpdatePasswordActivity.class, nextStarted(settings));
		changePassword(screen, "123456", "abc789", "abc789");
		// The server answers the change, so the test waits for the toast. The screen then finishes
		// itself.
		waitForToast("修改成功");
		assertTrue(screen.isFinishing());
		assertNotEquals(oldKey, SettingHelper.getK(screen));
		assertEquals("abc789", SettingHelper.getUserPassword(screen));
		// The store's user record holds the new password, so the change reached the server and not
		// only the app's settings.
		assertEquals("abc789", store().find("users", "user", "zhangsan").optString("passwd"));

		// The new password logs in and leads to room choice. The old one is then refused on the
		// log-in screen.
		assertEquals(SelectRoomActivity.class.getName(), screen(logIn("zhangsan", "abc789")));
		LoginActivity login = open(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_password_edit)).setText("123456");
		login.findViewById(R.id.login_btn_ebh).performClick();
		waitForToast("用户名密码错误，请重新登录");
	}

	@Test
	public void passwordChangeRejectsMismatchAndWrongOldPassword() {
		SettingActivity settings = settings(home("zhangsan", "123456"));
		settings.findViewById(R.id.setting_update_password).performClick();
		UpdatePasswordActivity screen = open(UpdatePasswordActivity.class, nextStarted(settings));
		changePassword(screen, "123456", "abc789", "abc788");
		// There is no wait here because the mismatch is caught on the screen before any request,
		// so the toast is there at once.
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());

		changePassword(screen, "654321", "abc789", "abc789");
		// The server refuses a wrong old password. The screen stays open and the stored password
		// is unchanged.
		waitForToast("修改失败:原密码错误");
		assertFalse(screen.isFinishing());
		assertEquals("123456", store().find("users", "user", "zhangsan").optString("passwd"));
	}

	private static void changePassword(UpdatePasswordActivity screen, String old, String new1, String new2) {
		((EditText) screen.findViewById(R.id.update_password_old_edit)).setText(old);
		((EditText) screen.findViewById(R.id.update_password_new_edit1)).setText(new1);
		((EditText) screen.findViewById(R.id.update_password_new_edit2)).setText(new2);
		screen.findViewById(R.id.update_password_btn).performClick();
	}

	@Test
	public void shopPagePaysWithAlipayAndWechatUnpaid() throws Exception {
		SettingActivity settings = settings(home("zhangsan", "123456"));
		settings.findViewById(R.id.setting_pay).performClick();
		Intent shop = nextStarted(settings);
		// The shop address carries the session key, URL-encoded in UTF-8.
		String url = "https://wap.eduroom.example/shop/school.html?k=" + URLEncoder.encode(SettingHelper.getK(settings), "UTF-8");
		assertEquals(url, shop.getStringExtra("url"));

		WebActivity alipay = open(WebActivity.class, shop);
		WebView web = (WebView) alipay.findViewById(R.id.web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		List<String> links = payLinks(url);
		// The page holds four ebhp links, and only the first two are followed.
		assertEquals(4, links.size());
		// shouldOverrideUrlLoading returns true, so the client handles the link itself. This link
		// ends with a toast and the screen finishing as cancelled.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(0)));
		waitUntil("the pay answer", alipay::isFinishing);
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(alipay).getResultCode());

		// A second WebActivity is opened from the same intent to follow the second link.
		WebActivity wechat = open(WebActivity.class, shop);
		web = (WebView) wechat.findViewById(R.id.web);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, links.get(1)));
		Intent answer = shadowOf(wechat).getNextStartedActivity();
		// The second link starts an activity by the entry class name. The package manager resolves
		// it to WXPayActivity as its target activity, so the entry is an alias.
		assertEquals("com.melmedex.ebanhui.wxapi.WXPayEntryActivity", screen(answer));
		ResolveInfo entry = wechat.getPackageManager().resolveActivity(answer, 0);
		assertEquals(WXPayActivity.class.getName(), entry.activityInfo.targetActivity);
		// Opening the entry finishes both it and the shop screen, and the shop screen finishes
		// with RESULT_CANCELED.
		WXPayActivity result = open(WXPayActivity.class, answer);
		assertTrue(wechat.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wechat).getResultCode());
		assertTrue(result.isFinishing());
	}

	/** The ebhp:// links of the page the server serves at the URL. */
	private static List<String> payLinks(String url) throws Exception {
		// Collects every ebhp href in page order. Links with other schemes are left out.
		Matcher link = Pattern.compile("href=\"(ebhp://[^\"]+)\"").matcher(fetch(url, null));
		List<String> links = new ArrayList<>();
		while (link.find()) links.add(link.group(1));
		return links;
	}

	@Test
	public void trialRoomOffersTheShopPage() throws Exception {
		// Adds room 10520 and makes it the user's only room, which leads the home to ask about
		// buying when it starts.
		synchronized (store()) {
			store().table("rooms").put(new JSONObject().put("rid", "10520").put("rname", "试用网校").put("summary", "试用")
					.put("enddate", "2027-01-01").put("status", 1));
			store().find("users", "user", "zhangsan").put("rooms", new JSONArray().put("10520"));
		}
		NewHomeActivity home = home("zhangsan", "123456");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您尚未购买任何网校服务，是否购买？", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, so idling the main looper lets it start the shop
		// for a result.
		shadowOf(Looper.getMainLooper()).idle();
		Intent shop = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(WebActivity.class.getName(), screen(shop));
		// Unlike the settings pay entry, this address is on another host and takes the key as it
		// is, without encoding.
		assertEquals("https://wap.learning.example/shop/school.html?k=" + SettingHelper.getK(home), shop.getStringExtra("url"));
	}
}
