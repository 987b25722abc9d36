/*
 * Robolectric tests of log-in, registration, the forgotten password and the classroom choice,
 * driving the real activities. Each test types into fields, clicks, and then checks the toast, the
 * next activity started, and what landed in the "setting" preferences or in the store the requests
 * go to. Checks the app answers by itself are read right after the click, while those that need a
 * server answer are waited for. Tests that change the store do it inside a block synchronized on
 * it.
 */
package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.ForgetActivity;
import com.melmedex.ebanhui.activity.HomeActivity;
import com.melmedex.ebanhui.activity.LoginActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.RegisterActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;
import com.melmedex.ebanhui.activity.TeatherActivity;
import com.melmedex.ebanhui.activity.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Log-in, registration, forgotten password and the classroom choice, against the stand-in server. */
public class AccountTest extends JobTest {

	/**
	 * The preferences file where the app saves the login, the profile and the chosen room.
	 */
	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	@Test
	public void logInSavesProfileAndOpensClassroomChoice() {
		Intent next = logIn("zhangsan", "123456");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(SelectRoomActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("张三", settings().getString("realname", null));
		assertEquals("http://i.school.example/img/face-zhangsan.png", settings().getString("face_url", null));

		// For this account, opening the classroom choice with the login's intent moves straight on
		// to the home without a tap.
		assertEquals(NewHomeActivity.class.getName(), nextStarted(open(SelectRoomActivity.class, next)).getComponent().getClassName());
	}

	@Test
	public void logInRejectsWrongPasswordAndEmptyName() {
		LoginActivity login = launch();
		((EditText) login.findViewById(R.id.login_password_edit)).setText("123456");
		// An empty name is caught before any request is made, so its toast is already there when
		// performClick returns.
		login.findViewById(R.id.login_btn_ebh).performClick();
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.login_id_edit)).setText("zhangsan");
		((EditText) login.findViewById(R.id.login_password_edit)).setText("wrong");
		// A wrong password needs the server's answer, hence the wait instead of an immediate read.
		login.findViewById(R.id.login_btn_ebh).performClick();
		waitForToast("用户名密码错误，请重新登录");
	}

	/** The launcher logs in with the saved name and password and opens the home the rooms and role call for. */
	@Test
	public void launcherLogsInWithSavedAccount() {
		// Each row holds the saved name, the saved password and the screen the launcher should
		// open; the name also serves as the assertion message.
		String[][] cases = {
				{"zhangsan", "123456", NewHomeActivity.class.getName()},
				{"lisi", "654321", SelectRoomActivity.class.getName()},
				{"wanglaoshi", "teach1", TeatherActivity.class.getName()}};
		for (String[] c : cases) {
			// The preferences are cleared each time so that one case's saved room or role cannot
			// steer the next; commit writes them before the launcher reads them.
			settings().edit().clear().putString("user_id", c[0]).putString("user_password", c[1]).putInt("login_type", 0).commit();
			assertEquals(c[0], c[2], nextStarted(open(WelcomeActivity.class, new Intent())).getComponent().getClassName());
		}
		// These values come from the last case only, since every turn of the loop starts from
		// cleared preferences.
		assertEquals(1, settings().getInt("user_type", -1));
		assertEquals("1001", settings().getString("rid", null));
		assertEquals("高一(3)班", settings().getString("rname", null));
	}

	/** A saved room the account has left, and no room now: the launcher opens the classroom choice. */
	@Test
	public void launcherOpensClassroomChoiceWhenTheAccountHasNoRoom() throws JSONException {
		synchronized (store()) {
			store().find("users", "user", "zhangsan").put("rooms", new JSONArray());
		}
		// A room id is saved as well, so this shows that a saved room alone does not let the
		// launcher skip the choice.
		settings().edit().clear().putString("user_id", "zhangsan").putString("user_password", "123456").putInt("login_type", 0).putString("rid", "1001").commit();
		assertEquals(SelectRoomActivity.class.getName(), nextStarted(open(WelcomeActivity.class, new Intent())).getComponent().getClassName());
	}

	@Override
	protected String[] changedTables() {
		return new String[] {"users"};
	}

	@Test
	public void registerAddsAccountAndOpensHome() {
		LoginActivity login = launch();
		login.findViewById(R.id.login_btn_register).performClick();
		RegisterActivity register = open(RegisterActivity.class, nextStarted(login));
		fill(register, R.id.regsiter_id_edit, "wangwu");
		fill(register, R.id.regsiter_password_edit, "abc123");
		fill(register, R.id.regsiter_password_comfirm_edit, "abc124");
		fill(register, R.id.regsiter_email_edit, "wangwu@mail.school.example");
		register.findViewById(R.id.regsiter_btn).performClick();
		// The mismatch is caught before any request, so the toast can be read at once.
		assertEquals("密码不一致！", ShadowToast.getTextOfLatestToast());

		fill(register, R.id.regsiter_password_comfirm_edit, "abc123");
		register.findViewById(R.id.regsiter_btn).performClick();
		// A newly registered account lands on HomeActivity, not on NewHomeActivity.
		assertEquals(HomeActivity.class.getName(), nextStarted(register).getComponent().getClassName());
		assertEquals("wangwu@mail.school.example", store().find("users", "user", "wangwu").optString("email"));

		// The same fields are sent again; the name is now taken, which only the server can report,
		// so this waits. The new account's login then leads to the classroom choice.
		register.findViewById(R.id.regsiter_btn).performClick();
		waitForToast("用户名已存在");
		assertEquals(SelectRoomActivity.class.getName(), logIn("wangwu", "abc123").getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordChecksEmailAndOpensMailbox() {
		LoginActivity login = launch();
		login.findViewById(R.id.login_btn_forget).performClick();
		ForgetActivity forget = open(ForgetActivity.class, nextStarted(login));
		TextView next = (TextView) forget.findViewById(R.id.forget_next);
		TextView message = (TextView) forget.findViewById(R.id.forget_message);
		next.performClick();
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());

		fill(forget, R.id.forget_email, "nobody@mail.school.example");
		next.performClick();
		// An unknown address is reported in the message text, not by a toast.
		waitUntil("the answer", () -> "该邮箱未注册".equals(message.getText().toString()));

		fill(forget, R.id.forget_email, "lisi@mail.school.example");
		// a check that fails (no network) can be made again
		NetworkInfo online = network(forget, null);
		next.performClick();
		// With the network switched off, the check fails with a toast only.
		waitForToast("网络异常，请检查");
		// The network state kept when it was switched off is put back, and the same button then
		// checks again.
		network(forget, online);
		next.performClick();
		// On success the button turns into a link to the mailbox.
		waitUntil("the answer", () -> "登录邮箱".equals(next.getText().toString()));
		assertEquals("验证成功，请登录邮箱进行下一步操作", message.getText().toString());
		next.performClick();
		Intent mail = nextStarted(forget);
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		// The mailbox address is the email's domain with "mail." put in front.
		assertEquals("http://mail.mail.school.example/", mail.getDataString());
	}

	@Test
	public void classroomChoiceListsRoomsAndTakesSavedOne() {
		SelectRoomActivity select = open(SelectRoomActivity.class, logIn("lisi", "654321"));
		ListView list = (ListView) select.findViewById(R.id.select_room_list);
		// The list has no adapter until the rooms have been loaded.
		waitUntil("the rooms", () -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		// Three rooms give three rows; row 1 is checked for its name and end date.
		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("数学提高班", ((TextView) row.findViewById(R.id.item_room_list_name)).getText().toString());
		assertEquals("到期时间：2027-01-31", ((TextView) row.findViewById(R.id.item_room_list_enddate)).getText().toString());

		shadowOf(list).performItemClick(1);
		assertEquals(NewHomeActivity.class.getName(), nextStarted(select).getComponent().getClassName());
		// Choosing a row saves that room's id.
		assertEquals("1002", settings().getString("rid", null));

		// Opened again with an empty intent, the saved room makes the choice move on to the home
		// by itself, and the room count stays saved.
		SelectRoomActivity again = open(SelectRoomActivity.class, new Intent());
		assertEquals(NewHomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		assertEquals(3, settings().getInt("room_count", 0));
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
