package com.melmedex.ebanhui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.melmedex.ebanhui.activity.LoginActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Log-in, registration, forgotten password and the classroom choice, against the stand-in server. */
public class AccountTest extends JobTest {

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

		assertEquals(NewHomeActivity.class.getName(), nextStarted(open(SelectRoomActivity.class, next)).getComponent().getClassName());
	}

	@Test
	public void logInRejectsWrongPasswordAndEmptyName() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_password_edit)).setText("123456");
		login.findViewById(R.id.login_btn_ebh).performClick();
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.login_id_edit)).setText("zhangsan");
		((EditText) login.findViewById(R.id.login_password_edit)).setText("wrong");
		login.findViewById(R.id.login_btn_ebh).performClick();
		waitForToast("用户名密码错误，请重新登录");
	}
}
