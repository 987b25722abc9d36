/*
 * Starts WelcomeActivity with an empty intent and checks that after the splash it starts
 * LoginActivity, whose name field, password field and log-in button are visible.
 */
package com.melmedex.ebanhui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.melmedex.ebanhui.activity.LoginActivity;
import com.melmedex.ebanhui.activity.WelcomeActivity;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The launcher with no saved log-in opens the log-in screen after its splash. */
public class StartTest extends JobTest {

	@Test
	public void launcherWithoutSavedLoginOpensLoginScreen() {
		WelcomeActivity welcome = open(WelcomeActivity.class, new Intent());
		// After 1.9 s of looper time nothing has been started, so the splash lasts longer than
		// that. nextStarted then reaches the log-in intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(welcome).peekNextStartedActivity());

		Intent next = nextStarted(welcome);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = open(LoginActivity.class, next);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_id_edit).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_password_edit).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn_ebh).getVisibility());
	}
}
