/*
 * Drives the courseware screen, its comments and the video player through Robolectric, then checks
 * both the views and the rows the server's store holds afterwards. Helpers log in and navigate to
 * a screen and return the intent it starts. players() installs a create listener on
 * ShadowMediaPlayer that collects every player the app makes and makes wrong-state calls fail.
 * Media info has to be registered for a link before the app sets it as a data source, so each test
 * calls players() and addMediaInfo before it triggers playback. The player tests end with close(),
 * which wakes the report timer thread and joins it.
 */
package com.melmedex.ebanhui;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.CommentListActivity;
import com.melmedex.ebanhui.activity.CourswareDetailActivity;
import com.melmedex.ebanhui.activity.LearningCatalogActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.NewPlayerActivity;
import com.melmedex.ebanhui.util.SettingHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.Store;

import static android.os.Looper.getMainLooper;
import static com.melmedex.ebanhui.LearningTest.command;
import static com.melmedex.ebanhui.LearningTest.learning;
import static com.melmedex.ebanhui.LearningTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The courseware page, comments and the video player, against the stand-in server. */
public class CoursewareTest extends JobTest {

	/** The rows of a table the server now holds whose field has the value (read as text: the server's JSON classes are not the sandbox's). */
	private static List<JSONObject> rows(String table, String field, String value) throws Exception {
		JSONArray rows;
		// The read holds the store's lock so it never sees a table the server is partway through
		// writing.
		synchronized (store()) {
			rows = new JSONArray(String.valueOf(Store.class.getMethod("table", String.class).invoke(store(), table)));
		}
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			// getString throws if a row lacks the field, so every row of the table must carry it.
			// Matching is exact text equality, so ids are passed as text, e.g. "108".
			if (rows.getJSONObject(i).getString(field).equals(value)) found.add(rows.getJSONObject(i));
		}
		return found;
	}

	/** The study logs the server holds for zhangsan (uid 1) and a courseware. */
	private static List<JSONObject> logs(String cwid) throws Exception {
		List<JSONObject> found = rows("studylogs", "cwid", cwid);
		// optString gives "" for a row with no uid, so such rows are dropped along with other
		// users' rows.
		found.removeIf(log -> !log.optString("uid").equals("1"));
		return found;
	}

	/** The media players the app makes from now on, each failing as the platform's does on a call in a wrong state. */
	private static List<ShadowMediaPlayer> players() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener is static, so each call replaces the previous one. Only players created
		// after this call are added, in creation order, which is why tests use get(0) for the
		// first and size() - 1 for the newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(shadow);
		});
		return players;
	}

	/** Logs in, opens the first of my courses and taps its voice courseware (1.3): gives the screen's intent. */
	private static Intent voiceCourseware() {
		NewHomeActivity home = learning("zhangsan", "123456");
		LearningTest.tile(LearningTest.courses(home, 2), 1, 0).performClick();
		LearningCatalogActivity catalog = open(LearningCatalogActivity.class, nextStarted(home));
		ListView list = (ListView) catalog.findViewById(R.id.learnling_catalog_list);
		// Row 3 can only be clicked once the adapter holds more than three rows.
		waitUntil("the catalog", () -> list.getCount() > 3);
		shadowOf(list).performItemClick(3);
		return nextStarted(catalog);
	}

	@Test
	public void coursewarePagePlaysItsMp3InTheVoiceBarAndHandsPreviewToDownloads() throws Exception {
		CourswareDetailActivity detail = open(CourswareDetailActivity.class, voiceCourseware());
		assertEquals("1.3 集合讲解录音", ((TextView) detail.findViewById(R.id.courseware_detail_title)).getText().toString());
		WebView web = (WebView) detail.findViewById(R.id.courseware_detail_web);
		// The k parameter comes from SettingHelper, so the wait below passes only once the screen
		// has loaded exactly this URL with the current key.
		String curl = Store.SECURE + "/courseware/103.html?k=" + SettingHelper.getK(detail);
		waitUntil("the page from /course", () -> curl.equals(shadowOf(web).getLastLoadedUrl()));

		// the page's mp3 link: the web view hands the download (with the server's headers) to the screen
		String page = fetch(curl, null);
		// Captures the href of the anchor whose text begins with 收听. The page is fetched
		// separately because Robolectric's WebView renders nothing.
		Matcher link = Pattern.compile("href='(http[^']*)'>收听").matcher(page);
		assertTrue(page, link.find());
		String mp3 = link.group(1);
		// Only the response headers are used. They are passed on as the web view would pass them
		// to its download listener.
		HttpURLConnection head = (HttpURLConnection) new URL(mp3).openConnection();
		List<ShadowMediaPlayer> players = players();
		// Duration 1000 ms, preparation delay 0, so the player prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
		View voiceBar = detail.findViewById(R.id.web_voice_player);
		// Two rounds. The second shows that the bar can be opened again for the same link after
		// the first round closed it while paused. Each round checks the newest player.
		for (int i = 0; i < 2; i++) {
			shadowOf(web).getDownloadListener().onDownloadStart(mp3, "", head.getHeaderField("Content-Disposition"),
					head.getContentType(), head.getContentLength());
			waitUntil("the voice bar", () -> voiceBar.getVisibility() == View.VISIBLE);
			assertTrue(players.get(players.size() - 1).isReallyPlaying());
			detail.findViewById(R.id.web_voice_player_play).performClick();
			assertFalse(players.get(players.size() - 1).isReallyPlaying());
			// closed while paused, the bar plays the link again
			detail.findViewById(R.id.web_voice_player_close).performClick();
			assertEquals(View.GONE, voiceBar.getVisibility());
		}

		// The preview link built from the page makes the screen enqueue a DownloadManager request
		// rather than play anything.
		tap(web, command(page, "preview", null));
		DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// The request is looked up by the screen's private downloadId field. Its URI is the media
		// file under Store.BASE, not under the secure page host.
		assertEquals(Store.BASE + "/media/103.mp3", shadowOf(shadowOf(downloads).getRequest(ReflectionHelpers.getField(detail, "downloadId"))).getUri().toString());
	}

	@Test
	public void mp3LinkWithoutAFileNamePlaysAndThePageClosesWhileOneLoads() throws Exception {
		// A controller is kept so the test can later pause, stop and destroy the screen while a
		// clip is still preparing.
		ActivityController<CourswareDetailActivity> controller = Robolectric.buildActivity(CourswareDetailActivity.class, voiceCourseware()).setup();
		WebView web = (WebView) controller.get().findViewById(R.id.courseware_detail_web);
		waitUntil("the page from /course", () -> shadowOf(web).getLastLoadedUrl() != null);
		Matcher link = Pattern.compile("href='(http[^']*)'>收听").matcher(fetch(shadowOf(web).getLastLoadedUrl(), null));
		assertTrue(link.find());
		String mp3 = link.group(1);
		List<ShadowMediaPlayer> players = players();

		// no Content-Disposition: the file name comes from the link
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A null Content-Disposition and a length of 0 leave only the link to name the file.
		shadowOf(web).getDownloadListener().onDownloadStart(mp3, "", null, "audio/mpeg", 0);
		View voiceBar = controller.get().findViewById(R.id.web_voice_player);
		waitUntil("the voice bar", () -> voiceBar.getVisibility() == View.VISIBLE);
		controller.get().findViewById(R.id.web_voice_player_close).performClick();

		// a short one, for a clip still loading when the page is left
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, -1));
		shadowOf(web).getDownloadListener().onDownloadStart(mp3, "", "attachment", "audio/mpeg", 0);
		// One player per download start: the closed one and the one still loading.
		assertEquals(2, players.size());
		// Because players assert on wrong-state calls, tearing down while the second one prepares
		// fails the test if the screen calls the player in a state it does not allow.
		controller.pause().stop().destroy();
	}

	@Test
	public void commentIsPostedShownOnThePageAndInMyComments() throws Exception {
		NewHomeActivity home = learning("zhangsan", "123456");
		WebView newest = (WebView) home.findViewById(R.id.new_course_list_web);
		// Opens courseware 108 through the coursepage command taken from the newest-courses page.
		tap(newest, command(fetch(shadowOf(newest).getLastLoadedUrl(), null), "coursepage", "108"));
		CourswareDetailActivity detail = open(CourswareDetailActivity.class, nextStarted(home));
		WebView web = (WebView) detail.findViewById(R.id.courseware_detail_web);
		TextView send = (TextView) detail.findViewById(R.id.courseware_detail_comment);
		EditText edit = (EditText) detail.findViewById(R.id.courseware_detail_comment_edit);

		// A click with nothing typed only opens the input, which the 发送 label shows.
		send.performClick();
		assertEquals("发送", send.getText().toString());
		edit.setText("值域讲得好");
		// The emoji button appends the [emo3] tag to the text, as the stored message shows.
		detail.findViewById(R.id.emo3).performClick();
		send.performClick();
		waitForToast("评论成功");
		// A successful post reloads the page exactly once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals("发表评论", send.getText().toString());
		assertEquals("", edit.getText().toString());
		String page = fetch(shadowOf(web).getLastLoadedUrl(), null);
		assertTrue(page, page.contains("<li>张三 ") && page.contains("<br>值域讲得好[emo3]</li>"));
		List<JSONObject> posted = rows("comments", "message", "值域讲得好[emo3]");
		assertEquals("108", posted.get(0).getString("cwid"));
		assertEquals("1", posted.get(0).getString("uid"));

		// a blank comment is refused by the server
		send.performClick();
		edit.setText("  ");
		send.performClick();
		waitForToast("评论失败，请检查网络");
		// A refused post does not reload the page; the count stays at 1.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		home.findViewById(R.id.bottom_bar_user_center_text).performClick();
		// The tab switch posts work to the main looper, which is run before the next button is
		// clicked.
		shadowOf(getMainLooper()).idle();
		home.findViewById(R.id.user_comment).performClick();
		CommentListActivity comments = open(CommentListActivity.class, nextStarted(home));
		shadowOf(getMainLooper()).idle();
		String url = shadowOf((WebView) comments.findViewById(R.id.comment_web)).getLastLoadedUrl();
		// The list URL carries the same k and rid=1001.
		assertEquals("https://www.school.example/ireview.html?k=" + SettingHelper.getK(home) + "&rid=1001", url);
		page = fetch(url, null);
		assertTrue(page, page.contains("<li>2.3 值域 ") && page.contains("<br>值域讲得好[emo3]</li>"));
		assertFalse(page, page.contains("讲得很清楚"));
	}

	/** Shows the player (the surface comes up) and waits until it has prepared its video. */
	private static ActivityController<NewPlayerActivity> play(Intent intent) {
		// The duration is registered under the intent's url extra. The total label reading 00:10
		// is then the sign that the 10 000 ms video has prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("url")), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ActivityController<NewPlayerActivity> player = Robolectric.buildActivity(NewPlayerActivity.class, intent).setup();
		SurfaceView surface = (SurfaceView) player.get().findViewById(R.id.player_surface);
		// The fake holder fires no callbacks on its own, so each registered callback is told the
		// surface exists, as it would be on a device.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		TextView total = (TextView) player.get().findViewById(R.id.player_time_total);
		waitUntil("the video", () -> total.getText().toString().equals("00:10"));
		return player;
	}

	/** Leaves the player; its report timer, woken, sends its last report and ends. */
	private static void close(ActivityController<NewPlayerActivity> player) throws InterruptedException {
		// Read before the screen is destroyed, while the activity still holds the thread.
		Thread timer = ReflectionHelpers.getField(player.get(), "uploadTimer");
		player.pause().stop().destroy();
		timer.interrupt();
		// Joining makes the last report's server write finish before the caller reads the logs.
		timer.join();
	}

	@Test
	public void dragBegunDuringASeekAndLiftedAfterItSeeksNowhere() throws Exception {
		NewHomeActivity home = learning("zhangsan", "123456");
		WebView newest = (WebView) home.findViewById(R.id.new_course_list_web);
		tap(newest, command(fetch(shadowOf(newest).getLastLoadedUrl(), null), "play", "108"));
		List<ShadowMediaPlayer> players = players();
		ActivityController<NewPlayerActivity> controller = play(nextStarted(home));
		SeekBar seek = (SeekBar) controller.get().findViewById(R.id.player_video_seek);
		// A seek-bar drag to 6000 ms starts a seek.
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		seek.setProgress(6000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		View surface = controller.get().findViewById(R.id.player_surface);
		// A 200 px horizontal drag on the surface begins while that seek is still in flight.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 100, 0));
		waitUntil("the seek", () -> players.get(0).getCurrentPositionRaw() >= 6000 && players.get(0).isReallyPlaying());
		// Lifting after the seek has landed must neither seek again nor pause.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0));
		assertTrue(players.get(0).isReallyPlaying());
		close(controller);
	}

	@Test
	public void playerPlaysSeeksReportsStudyTimeAndResumesThere() throws Exception {
		NewHomeActivity home = learning("zhangsan", "123456");
		WebView newest = (WebView) home.findViewById(R.id.new_course_list_web);
		tap(newest, command(fetch(shadowOf(newest).getLastLoadedUrl(), null), "play", "106"));
		List<ShadowMediaPlayer> players = players();
		ActivityController<NewPlayerActivity> controller = play(nextStarted(home));
		NewPlayerActivity player = controller.get();
		ImageView button = (ImageView) player.findViewById(R.id.player_play);
		assertTrue(players.get(0).isReallyPlaying());
		button.performClick();
		assertFalse(players.get(0).isReallyPlaying());
		// While paused, the button shows the player_play drawable.
		assertEquals(R.drawable.player_play, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertTrue(players.get(0).isReallyPlaying());

		SeekBar seek = (SeekBar) player.findViewById(R.id.player_video_seek);
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		seek.setProgress(6000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		// The label follows the bar at once: 6000 ms is shown as 00:06.
		assertEquals("00:06", ((TextView) player.findViewById(R.id.player_time_now)).getText().toString());
		waitUntil("the seek", () -> players.get(0).getCurrentPositionRaw() >= 6000 && players.get(0).isReallyPlaying());
		// Pausing holds the position at about 6 s, the value the report below must send as ltime.
		button.performClick();

		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The percentage uses integer division: with volume 5 and max 15, (5 + 1) * 100 / 15 = 40,
		// shown as 音量：40%.
		assertEquals("音量：" + (volume + 1) * 100 / max + "%", ((TextView) player.findViewById(R.id.player_message)).getText().toString());

		// the minute's report (its timer woken): the server opens the log and the player keeps its id
		Thread timer = ReflectionHelpers.getField(player, "uploadTimer");
		// Interrupting wakes the timer so it reports now instead of after its minute.
		timer.interrupt();
		// The player's lid is "" until the server's answer to the first report gives it the log's
		// id.
		waitUntil("the log id", () -> !"".equals(ReflectionHelpers.getField(ReflectionHelpers.getField(player, "doUploadTime"), "lid")));
		JSONObject log = logs("106").get(0);
		assertEquals(log.getString("lid"), ReflectionHelpers.getField(ReflectionHelpers.getField(player, "doUploadTime"), "lid"));
		// ctime is the 10 s duration and ltime the 6 s position, both in seconds.
		assertEquals(10, log.getInt("ctime"));
		assertEquals(6, log.getInt("ltime"));
		assertEquals(LocalDate.now().toString(), log.getString("startdate"));
		close(controller);
		// The final report on close updates the same log through the kept lid, so the count stays
		// at 1.
		assertEquals(1, logs("106").size());

		// the newest courses again: the video now starts where it was left, and seeking is locked
		home.findViewById(R.id.page_simple_tab_title1).performClick();
		String play = command(fetch(shadowOf(newest).getLastLoadedUrl(), null), "play", "106");
		// The play command now carries the 6 s position as skip.
		assertTrue(play, play.contains("\"skip\":6"));
		tap(newest, play);
		Intent next = nextStarted(home);
		// The screen's intent holds skip in milliseconds: 6 becomes 6000.
		assertEquals(6000, next.getLongExtra("skip", 0));
		controller = play(next);
		// The second player the app made starts at the resumed position.
		assertTrue(players.get(1).getCurrentPositionRaw() >= 6000);
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.player_video_seek).getVisibility());
		assertEquals(View.GONE, controller.get().findViewById(R.id.player_play).getVisibility());
		close(controller);
	}
}
