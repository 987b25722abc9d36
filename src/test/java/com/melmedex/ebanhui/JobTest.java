package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.LoginActivity;
import com.melmedex.ebanhui.activity.PaintActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;
import com.melmedex.ebanhui.activity.WelcomeActivity;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.SettingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.Store;
import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs, and the app is driven through its own screens
 * under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	private final Map<String, String> keptTables = new HashMap<>();

	/** The server's tables a test class changes: each test starts from them as they were. */
	protected String[] changedTables() {
		return new String[0];
	}

	@Before
	public void keepTables() {
		synchronized (store()) {
			for (String table : changedTables()) keptTables.put(table, store().table(table).toString());
		}
	}

	@After
	public void restoreTables() throws JSONException {
		synchronized (store()) {
			for (String table : changedTables()) {
				JSONArray rows = store().table(table);
				JSONArray saved = new JSONArray(keptTables.get(table));
				while (rows.length() > 0) rows.remove(rows.length() - 1);
				for (int i = 0; i < saved.length(); i++) rows.put(saved.get(i));
			}
		}
	}

	@After
	public void closeDrawingBoard() {
		// the board's drawing task holds the app's AsyncTask queue until the board finishes
		if (PaintActivity.thisActivity != null && !PaintActivity.thisActivity.isFinishing()) PaintActivity.thisActivity.finish();
	}

	protected static Store store() {
		return StubServer.store();
	}

	/** Runs the main looper (and the app's real AsyncTask threads) until the condition holds. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		// pictures still being fetched are awaited too, so that what the screen shows has settled
		List<GetImageFromHttp> images = ReflectionHelpers.getField(HttpHelper.getInstance(), "imageGetList");
		while (!condition.getAsBoolean() || images.stream().anyMatch(image -> image.getStatus() != AsyncTask.Status.FINISHED)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The next screen the activity starts (BaseActivity starts it after a delay). */
	protected static Intent nextStarted(Activity activity) {
		waitUntil("a screen to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The text a view under this one shows. */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** What the server answers at the URL, as a web view or a picture fetch gets it: a GET, or a POST of the form fields. */
	protected static String fetch(String url, String form) throws IOException {
		return new String(fetchBytes(url, form), StandardCharsets.UTF_8);
	}

	protected static byte[] fetchBytes(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** A pixel of the picture an image view shows. */
	protected static int pixel(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	/** The same pixel of the picture the server serves at the URL. */
	protected static int servedPixel(String url) throws IOException {
		byte[] picture = fetchBytes(url, null);
		return BitmapFactory.decodeByteArray(picture, 0, picture.length).getPixel(1, 1);
	}

	/** Turns the network the screen sees off (null) or back on (the one given): gives the one it had. */
	protected static NetworkInfo network(Context screen, NetworkInfo info) {
		ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(info);
		return before;
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the app from its launcher, with nothing saved: gives the log-in screen. */
	protected static LoginActivity launch() {
		return open(LoginActivity.class, nextStarted(open(WelcomeActivity.class, new Intent())));
	}

	/** Logs in on the log-in screen and gives the screen it opened. */
	protected static Intent logIn(String user, String password) {
		LoginActivity login = open(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_id_edit)).setText(user);
		((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
		login.findViewById(R.id.login_btn_ebh).performClick();
		return nextStarted(login);
	}

	/**
	 * Starts the app from its launcher (when nothing is saved), logs in and chooses the user's only
	 * (or first) room: gives the home screen's intent.
	 */
	protected static Intent enterApp(String user, String password) {
		if (SettingHelper.getLoginType(RuntimeEnvironment.getApplication()) == -1) nextStarted(open(WelcomeActivity.class, new Intent()));
		SelectRoomActivity rooms = open(SelectRoomActivity.class, logIn(user, password));
		ListView list = (ListView) rooms.findViewById(R.id.select_room_list);
		waitUntil("the rooms", () -> shadowOf(rooms).peekNextStartedActivity() != null || list.getChildCount() > 0);
		if (shadowOf(rooms).peekNextStartedActivity() == null) {
			shadowOf(list).performItemClick(0);
		}
		return nextStarted(rooms);
	}
}
