package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.SettingActivity;
import com.melmedex.ebanhui.http.HttpHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the profile and settings tests: the app is launched and entered through its screens;
 * what a test starts in the app ends in it, and what it changes in the server's data is put back.
 */
public abstract class ProfileJobTest extends JobTest {

	private static final String[] TASKS = {"httpPostList", "imageGetList", "downloadList"};
	private final Map<String, Integer> tasksBefore = new HashMap<>();

	@Before
	public void keepState() {
		for (String list : TASKS) tasksBefore.put(list, tasks(list).size());
	}

	@Override
	protected String[] changedTables() {
		return new String[] {"users", "rooms", "releases"};
	}

	/** Waits for the app's requests, images and downloads of this test before the data is put back. */
	@After
	public void awaitTasks() {
		settle();
	}

	/** Waits until the app's requests, images and downloads started in this test have ended. */
	protected void settle() {
		for (String list : TASKS) {
			waitUntil("the app's " + list, () -> tasks(list).subList(tasksBefore.get(list), tasks(list).size()).stream()
					.allMatch(task -> task.getStatus() == AsyncTask.Status.FINISHED));
		}
	}

	private static List<AsyncTask<?, ?, ?>> tasks(String list) {
		return ReflectionHelpers.getField(HttpHelper.getInstance(), list);
	}

	/**
	 * Launches the app, logs in, enters the first room and gives the student home on its user
	 * centre, once its update check and avatar have arrived.
	 */
	protected NewHomeActivity home(String user, String password) {
		NewHomeActivity home = open(NewHomeActivity.class, enterApp(user, password));
		waitUntil("the user centre", () -> home.findViewById(R.id.user_name) != null);
		settle();
		return home;
	}

	protected static SettingActivity settings(NewHomeActivity home) {
		home.findViewById(R.id.user_setting).performClick();
		return open(SettingActivity.class, shadowOf(home).getNextStartedActivity());
	}

	protected static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	protected static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

}
