package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.SettingActivity;
import com.melmedex.ebanhui.http.HttpHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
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
	private static final String[] TABLES = {"users", "rooms", "releases"};
	private final Map<String, Integer> tasksBefore = new HashMap<>();
	private final Map<String, String> tablesBefore = new HashMap<>();

	@Before
	public void keepState() {
		for (String list : TASKS) tasksBefore.put(list, tasks(list).size());
		synchronized (store()) {
			for (String table : TABLES) tablesBefore.put(table, store().table(table).toString());
		}
	}

	/** Waits for the app's requests, images and downloads of this test, then restores the data. */
	@After
	public void restoreState() throws Exception {
		settle();
		synchronized (store()) {
			for (String table : TABLES) {
				JSONArray rows = store().table(table);
				JSONArray saved = new JSONArray(tablesBefore.get(table));
				while (rows.length() > 0) rows.remove(rows.length() - 1);
				for (int i = 0; i < saved.length(); i++) rows.put(saved.get(i));
			}
		}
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

	/** A pixel of the picture an image view shows. */
	protected static int pixel(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	/** The same pixel of the picture the server serves at the URL. */
	protected static int servedPixel(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in).getPixel(1, 1);
		}
	}

	protected static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
