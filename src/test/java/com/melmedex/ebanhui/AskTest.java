/*
 * Robolectric tests of the question-and-answer part of the home screen, run as a logged-in
 * student. Helpers open the mentoring tab, wait for its list, read row titles, scroll to the end
 * and tap top-bar buttons by their text. Each test then drives the list, the question page or the
 * editor, and checks both the screen and the rows the editor writes into the store's "questions"
 * table. Results between activities are handed over by hand with receiveResult. Work finished off
 * the main thread is waited for with waitUntil or waitForToast.
 */
package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.MentoringDetailActivity;
import com.melmedex.ebanhui.activity.MentoringEditActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.PaintActivity;
import com.melmedex.ebanhui.activity.SelectCourseActivity;
import com.melmedex.ebanhui.activity.SelectTeacherActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's question lists, opening a question, asking a question and answering one. */
public class AskTest extends JobTest {

	/**
	 * The one table these tests add questions and answers to, or empty.
	 */
	@Override
	protected String[] changedTables() {
		return new String[] {"questions"};
	}

	/** From the launcher (which sets up the app's messages), logs in as zhangsan and opens "互动答疑". */
	static NewHomeActivity openMentoring() {
		NewHomeActivity home = open(NewHomeActivity.class, enterApp("zhangsan", "123456"));
		// The bottom bar switches the home screen over to the question lists.
		home.findViewById(R.id.bottom_bar_mentoring_text).performClick();
		return home;
	}

	/** The question list the home screen shows, once it shows one other than the given one. */
	static ListView list(NewHomeActivity home, ListView before) {
		View container = home.findViewById(R.id.home_fragment_contrainer);
		// Passing the list shown before keeps the wait going until a tab switch has put its new
		// list in place; null takes the first list found.
		waitUntil("the question list", () -> container.findViewById(R.id.simple_list) != null && container.findViewById(R.id.simple_list) != before);
		return (ListView) container.findViewById(R.id.simple_list);
	}

	/** The titles of the rows the list shows, once it has some. */
	static List<String> titles(ListView list) {
		// Rows come from a server load, so an empty list means it has not loaded yet.
		waitUntil("the questions", () -> list.getChildCount() > 0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i), R.id.item_mentoring_list_title));
		}
		return titles;
	}

	/** Scrolls the list to its last row and lets it come to rest there. */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		// Selecting the last row only asks for the scroll; this waits until the list really shows
		// that row.
		waitUntil("the last row", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
		// The scroll listener is called by hand with the idle state, which is where the list asks
		// for its next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Taps the top bar's button with this text. */
	static void tapTopButton(Activity activity, String text) {
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.top_bar_button_list);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Every button whose text matches is clicked; with no match nothing happens, and only
			// a later check shows it.
			if (text.equals(((TextView) buttons.getChildAt(i)).getText().toString())) buttons.getChildAt(i).performClick();
		}
	}

	/** Opens zhangsan's question "一元二次方程怎么解" from "我的问题" and waits for its page. */
	static MentoringDetailActivity openQuestion(NewHomeActivity home, ListView mine) {
		// The lists put the newest question first, and this question is the fourth row of "我的问题".
		assertEquals("一元二次方程怎么解", titles(mine).get(3));
		shadowOf(mine).performItemClick(3);
		MentoringDetailActivity detail = open(MentoringDetailActivity.class, nextStarted(home));
		WebView page = (WebView) detail.findViewById(R.id.mentoring_detail_web);
		// The page is taken as ready once the web view has been given a URL.
		waitUntil("the question page", () -> shadowOf(page).getLastLoadedUrl() != null);
		return detail;
	}

	/**
	 * Looks a question up by its id in the store; tests read it and also change it in place.
	 */
	static JSONObject question(String qid) throws JSONException {
		return store().find("questions", "qid", qid);
	}

	/** A PNG picture, as a camera or gallery gives. */
	static byte[] picture() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A real 80 by 60 PNG, so that the bytes decode as an image.
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void openQuestionAndItsAnswerButton() {
		NewHomeActivity home = openMentoring();
		MentoringDetailActivity detail = openQuestion(home, list(home, null));
		String url = shadowOf((WebView) detail.findViewById(R.id.mentoring_detail_web)).getLastLoadedUrl();
		// The k parameter varies, so only the start of the URL is fixed.
		assertTrue(url, url.startsWith(Store.SECURE + "/ask/page?qid=7001&k="));

		// The answer button on the question page opens the editor in answer mode.
		tapTopButton(detail, "解答");
		Intent answer = nextStarted(detail);
		assertEquals(MentoringEditActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals("answer", answer.getStringExtra("type"));
		assertEquals("7001", answer.getStringExtra("qid"));
		MentoringEditActivity edit = open(MentoringEditActivity.class, answer);
		assertEquals("解答", text(edit, R.id.top_bar_title));
		// An answer has no title and no course, so both fields are hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.mentoring_edit_title).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.mentoring_course_select).getVisibility());
		edit.finish();
	}

	@Test
	public void answerQuestion() throws JSONException {
		NewHomeActivity home = openMentoring();
		ListView mine = list(home, null);
		MentoringDetailActivity detail = openQuestion(home, mine);
		tapTopButton(detail, "解答");
		Intent answer = nextStarted(detail);
		MentoringEditActivity edit = open(MentoringEditActivity.class, answer);
		((EditText) edit.findViewById(R.id.mentoring_edit_text)).setText("配方法也可以：(x-5/2)²=1/4。");
		tapTopButton(edit, "提交");
		waitForToast("上传成功");
		// The editor closes itself once the upload has succeeded.
		assertTrue(edit.isFinishing());

		JSONArray answers = question("7001").getJSONArray("answers");
		// Two answers were there before, so the new one is third, at index 2; uid "1" is the
		// logged-in user.
		assertEquals(3, answers.length());
		assertEquals("配方法也可以：(x-5/2)²=1/4。", answers.getJSONObject(2).getString("txt"));
		assertEquals("1", answers.getJSONObject(2).getString("uid"));

		// the question page is fetched again
		shadowOf(detail).receiveResult(answer, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		View loading = detail.findViewById(R.id.loading);
		// The editor's result, handed to the page just above because Robolectric passes none
		// itself, starts a reload at once, so the loading view is already showing.
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitUntil("the page again", () -> loading.getVisibility() == View.GONE);

		// back in the list, the question has one answer more
		detail.findViewById(R.id.top_bar_return).performClick();
		// Going back hands the question page's result to the home, whose list reloads and shows
		// three answers on that row.
		shadowOf(home).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitUntil("the list reloaded", () -> mine.getChildCount() > 3 && "3人已答".equals(text(mine.getChildAt(3), R.id.item_mentoring_list_num)));
	}

	/** Opens the editor from the "提问" tab of "互动答疑". */
	static MentoringEditActivity openEditor(NewHomeActivity home) {
		// Waits for the list so that the tab bar is in place before its third tab is tapped.
		list(home, null);
		home.findViewById(R.id.page_simple_tab_title3).performClick();
		return open(MentoringEditActivity.class, nextStarted(home));
	}

	/** Picks the course with this name in the course choice the editor opens. */
	static void pickCourse(MentoringEditActivity edit, String name) {
		edit.findViewById(R.id.mentoring_course_select).performClick();
		Intent choice = nextStarted(edit);
		SelectCourseActivity courses = open(SelectCourseActivity.class, choice);
		ListView list = (ListView) courses.findViewById(R.id.select_course_list);
		waitUntil("the courses", () -> list.getChildCount() > 0);
		// Courses come in rows of up to three tiles; hidden tiles in a short last row are skipped.
		for (int row = 0; row < list.getChildCount(); row++) {
			for (int id : new int[] {R.id.item_course_list_item1, R.id.item_course_list_item2, R.id.item_course_list_item3}) {
				View tile = list.getChildAt(row).findViewById(id);
				// Matching the name followed by "(" keeps a course from matching another whose
				// name merely begins with it.
				if (tile.getVisibility() == View.VISIBLE && text(tile, R.id.item_course_list_name).startsWith(name + "(")) tile.performClick();
			}
		}
		assertTrue(courses.isFinishing());
		// The choice closes itself on a tap, and its result is handed to the editor by hand.
		shadowOf(edit).receiveResult(choice, shadowOf(courses).getResultCode(), shadowOf(courses).getResultIntent());
	}

	/** Holds the record button for the given time; the recorder gives a clip that long. */
	static void record(MentoringEditActivity edit, int millis) throws IOException {
		File clip = new File(Environment.getExternalStorageDirectory(), "ebh_record");
		// The player reports the clip at this file as millis long; the editor both shows that
		// length and decides from it whether to keep the clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
		View button = edit.findViewById(R.id.mentoring_record);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f, 0));
		// The recording is running once its indicator shows.
		waitUntil("the recording", () -> edit.findViewById(R.id.mentoring_record_show).getVisibility() == View.VISIBLE);
		try (FileOutputStream out = new FileOutputStream(clip)) {
			// Nine bytes starting with the AMR header; askQuestion later finds the same nine bytes
			// uploaded.
			out.write(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
		}
		// Releasing the button millis after pressing it ends the recording.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, button.getWidth() / 2f, button.getHeight() / 2f, 0));
		waitUntil("the recording to stop", () -> edit.findViewById(R.id.mentoring_record_show).getVisibility() == View.GONE);
	}

	@Test
	public void askQuestion() throws Exception {
		NewHomeActivity home = openMentoring();
		ListView mine = list(home, null);
		titles(mine);
		MentoringEditActivity edit = openEditor(home);
		assertEquals("提问", text(edit, R.id.top_bar_title));
		((EditText) edit.findViewById(R.id.mentoring_edit_title)).setText("勾股定理怎么用");
		((EditText) edit.findViewById(R.id.mentoring_edit_text)).setText("两条直角边是3和4，斜边是多少？");

		// a picture from the gallery, shown, and removable with its cross
		ImageView image = (ImageView) edit.findViewById(R.id.mentoring_select_image);
		image.performClick();
		// Tapping the image opens a dialog; its local button asks the gallery through
		// ACTION_GET_CONTENT.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_local).performClick();
		Intent gallery = nextStarted(edit);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The editor reads the picture through the content resolver, so the URI must have bytes
		// behind it.
		shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture()));
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		// The picture is shown: the drawable no longer comes from the placeholder resource.
		assertTrue(shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.btn_mentoring_select_image);
		View cross = edit.findViewById(R.id.mentoring_image_remove);
		assertEquals(View.VISIBLE, cross.getVisibility());
		// The cross clears the picture, puts the placeholder back and hides itself.
		cross.performClick();
		assertEquals(View.GONE, cross.getVisibility());
		assertEquals(R.drawable.btn_mentoring_select_image, shadowOf(image.getDrawable()).getCreatedFromResId());
		// A picture is chosen again, with a fresh stream, so that the question is sent with one.
		image.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_local).performClick();
		gallery = nextStarted(edit);
		shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture()));
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(View.VISIBLE, cross.getVisibility());

		// a voice clip held for over a second is kept, and plays back when tapped
		record(edit, 2300);
		View clip = edit.findViewById(R.id.mentoring_record_review);
		assertEquals(View.VISIBLE, clip.getVisibility());
		// A 2300 ms clip is shown as 2', and the record button gives way to the clip.
		assertEquals("2'", text(edit, R.id.mentoring_record_time));
		assertEquals(View.GONE, edit.findViewById(R.id.mentoring_record).getVisibility());
		clip.performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.mentoring_record_icon_move).getVisibility());
		// The moving icon shows only while the clip plays, so it going away marks the end of
		// playback.
		waitUntil("the end of the clip", () -> edit.findViewById(R.id.mentoring_record_icon_move).getVisibility() == View.GONE);

		// the course, with its first teacher, then another teacher
		pickCourse(edit, "几何");
		// The course field shows the bare name, without the part in brackets the tile had.
		assertEquals("几何", text(edit, R.id.mentoring_course_select));
		// Picking a course fills in its first teacher.
		waitUntil("the course's teacher", () -> "王老师".equals(text(edit, R.id.mentoring_teacher_select)));
		edit.findViewById(R.id.mentoring_teacher_select).performClick();
		Intent choice = nextStarted(edit);
		// The teacher choice is given the chosen course's id, 22.
		assertEquals("22", choice.getStringExtra("fid"));
		SelectTeacherActivity teachers = open(SelectTeacherActivity.class, choice);
		ListView list = (ListView) teachers.findViewById(R.id.select_teacher_list);
		// Two teachers, with the preset one first.
		waitUntil("the teachers", () -> list.getChildCount() == 2);
		assertEquals("赵老师", text(list.getChildAt(1), R.id.item_select_name));
		shadowOf(list).performItemClick(1);
		// Row 1 was picked, so its teacher replaces the preset one.
		shadowOf(edit).receiveResult(choice, shadowOf(teachers).getResultCode(), shadowOf(teachers).getResultIntent());
		assertEquals("赵老师", text(edit, R.id.mentoring_teacher_select));

		tapTopButton(edit, "提交");
		waitForToast("上传成功");
		assertTrue(edit.isFinishing());
		JSONArray all = store().table("questions");
		// The new question is the last row of the table.
		JSONObject asked = all.getJSONObject(all.length() - 1);
		assertEquals("勾股定理怎么用", asked.getString("title"));
		assertEquals("两条直角边是3和4，斜边是多少？", asked.getString("txt"));
		// User 1, room 1001, course 22 and teacher 4, which is the teacher picked from row 1.
		assertEquals(Arrays.asList("1", "1001", "22", "4"), Arrays.asList(asked.getString("uid"), asked.getString("rid"), asked.getString("fid"), asked.getString("tid")));
		assertNotNull(store().file(asked.getString("image")));
		// The audio file holds the nine bytes written while recording.
		assertEquals(9, store().file(asked.getString("audio")).length);

		// "我的问题" reloads with the new question on top
		shadowOf(home).receiveResult(new Intent(home, MentoringEditActivity.class), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The home was given the editor's result as if it had started it, and reloads "我的问题"; the
		// new question comes back as row 0.
		waitUntil("the new question", () -> mine.getChildCount() > 0 && "勾股定理怎么用".equals(text(mine.getChildAt(0), R.id.item_mentoring_list_title)));
	}

	/** The system's media store, as far as a camera intent needs it: it gives a scanned file a content URI. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever the method and arguments, the same content URI comes back under the key
			// "out".
			Bundle out = new Bundle();
			out.putParcelable("out", Uri.parse("content://media/external/images/media/8"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pictureFromCameraOrDrawingBoard() throws Exception {
		NewHomeActivity home = openMentoring();
		MentoringEditActivity edit = openEditor(home);
		ImageView image = (ImageView) edit.findViewById(R.id.mentoring_select_image);
		View cross = edit.findViewById(R.id.mentoring_image_remove);

		// the camera writes its picture to the file the editor names
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// The media provider above is registered under the media store's authority before the
		// camera is chosen, so the editor can get a content URI for its file.
		image.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_camera).performClick();
		Intent camera = nextStarted(edit);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// No camera app runs here, so the picture is written to the file the editor named in its
		// intent.
		try (FileOutputStream out = new FileOutputStream(edit.getImageCacheFile())) {
			out.write(picture());
		}
		// No data comes back with the result; the editor reads the file it named.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, cross.getVisibility());
		assertTrue(shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.btn_mentoring_select_image);
		cross.performClick();

		// the drawing board
		image.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_draw).performClick();
		Intent draw = nextStarted(edit);
		// The board is told that the picture is for a question.
		assertEquals("ask", draw.getStringExtra("type"));
		PaintActivity paint = open(PaintActivity.class, draw);
		View board = paint.findViewById(R.id.paint_view);
		// the screen draws the board once (Robolectric draws no views itself)
		board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
		// Confirming closes the board, and its result goes to the editor by hand below.
		paint.findViewById(R.id.paint_confirm).performClick();
		assertTrue(paint.isFinishing());
		shadowOf(edit).receiveResult(draw, shadowOf(paint).getResultCode(), shadowOf(paint).getResultIntent());
		assertEquals(View.VISIBLE, cross.getVisibility());
		assertTrue(shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.btn_mentoring_select_image);
		edit.finish();
	}

	@Test
	public void editorChecksItsFields() throws Exception {
		NewHomeActivity home = openMentoring();
		// Kept so the end of the test can show that no check let a question through.
		int before = store().table("questions").length();
		MentoringEditActivity edit = openEditor(home);
		tapTopButton(edit, "提交");
		// Each missing field stops the submit in turn, title first, then content, then course,
		// each with a toast given at once.
		assertEquals("没有标题！", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.mentoring_edit_title)).setText("英语作文怎么写");
		tapTopButton(edit, "提交");
		assertEquals("没有内容！", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.mentoring_edit_text)).setText("开头总是写不好。");
		tapTopButton(edit, "提交");
		assertEquals("请选择课程！", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.mentoring_teacher_select).performClick();
		// The teacher choice is refused until a course has been picked.
		assertEquals("请先选择课程", ShadowToast.getTextOfLatestToast());
		// a course without teachers: none is preselected, and none can be chosen
		pickCourse(edit, "英语写作");
		// A course without teachers shows "无" in the teacher field.
		waitUntil("the course's teachers", () -> "无".equals(text(edit, R.id.mentoring_teacher_select)));
		edit.findViewById(R.id.mentoring_teacher_select).performClick();
		assertEquals("该课程暂无可选老师", ShadowToast.getTextOfLatestToast());
		// No screen was started for the teacher choice.
		assertNull(shadowOf(edit).peekNextStartedActivity());
		edit.finish();

		// an answer needs content: a removed voice clip, or one of a second, is none
		MentoringDetailActivity detail = openQuestion(home, list(home, null));
		tapTopButton(detail, "解答");
		MentoringEditActivity answer = open(MentoringEditActivity.class, nextStarted(detail));
		View clip = answer.findViewById(R.id.mentoring_record_review);
		record(answer, 2300);
		assertEquals(View.VISIBLE, clip.getVisibility());
		// Removing the clip brings the record button back.
		answer.findViewById(R.id.mentoring_record_remove).performClick();
		assertEquals(View.GONE, clip.getVisibility());
		assertEquals(View.VISIBLE, answer.findViewById(R.id.mentoring_record).getVisibility());
		// A one-second hold is dropped, so the answer still has no content.
		record(answer, 1000);
		assertEquals(View.GONE, clip.getVisibility());
		assertEquals(View.VISIBLE, answer.findViewById(R.id.mentoring_record).getVisibility());
		tapTopButton(answer, "提交");
		assertEquals("没有内容！", ShadowToast.getTextOfLatestToast());
		answer.finish();
		// Neither a question nor an answer reached the store.
		assertEquals(before, store().table("questions").length());
		assertEquals(2, question("7001").getJSONArray("answers").length());
	}

	@Test
	public void studentListsPageAndReload() throws JSONException {
		NewHomeActivity home = openMentoring();
		ListView mine = list(home, null);
		assertEquals(Arrays.asList("不等式的解集", "圆的面积公式怎么推导", "英语阅读理解技巧", "一元二次方程怎么解"), titles(mine));
		View answered = mine.getChildAt(3);
		assertEquals("2026-12-01 09:30", text(answered, R.id.item_mentoring_list_date));
		assertEquals("2人已答", text(answered, R.id.item_mentoring_list_num));
		// Answered rows carry a left-hand icon on their title, and unanswered ones carry none.
		assertNotNull(((TextView) answered.findViewById(R.id.item_mentoring_list_title)).getCompoundDrawables()[0]);
		assertEquals("0人已答", text(mine.getChildAt(0), R.id.item_mentoring_list_num));
		assertNull(((TextView) mine.getChildAt(0).findViewById(R.id.item_mentoring_list_title)).getCompoundDrawables()[0]);
		// the four fit on the screen, so the next page is asked for at once: there is none
		waitForToast("没有更多");
		// Forgets the toasts shown so far, so the later wait for the same text is not met by this
		// one.
		ShadowToast.reset();

		home.findViewById(R.id.page_simple_tab_title2).performClick();
		// The second tab lists every question of the room; passing the first list makes the wait
		// last until it has been replaced.
		ListView all = list(home, mine);
		assertEquals("不等式的解集", titles(all).get(0));
		assertEquals("0人已答", text(all.getChildAt(0), R.id.item_mentoring_list_num));
		// when someone has answered meanwhile, tapping the tab that is showing reloads it
		synchronized (store()) {
			// The answer is copied through its text form, so the new object is separate from the
			// one in 7007.
			question("7008").getJSONArray("answers").put(new JSONObject(question("7007").getJSONArray("answers").get(0).toString()));
		}
		home.findViewById(R.id.page_simple_tab_title2).performClick();
		waitUntil("the list reloaded", () -> all.getChildCount() > 0 && "1人已答".equals(text(all.getChildAt(0), R.id.item_mentoring_list_num)));

		// The first load holds one page of six; scrolling to the end brings two more, and
		// scrolling again finds no more.
		assertEquals(6, all.getAdapter().getCount()); // a page
		scrollToEnd(all);
		waitUntil("the next page", () -> all.getAdapter().getCount() == 8);
		scrollToEnd(all);
		waitForToast("没有更多");
	}

	@Test
	public void refusedAnswerCanBeSentAgain() throws JSONException {
		NewHomeActivity home = openMentoring();
		MentoringDetailActivity detail = openQuestion(home, list(home, null));
		tapTopButton(detail, "解答");
		MentoringEditActivity edit = open(MentoringEditActivity.class, nextStarted(detail));
		((EditText) edit.findViewById(R.id.mentoring_edit_text)).setText("先移项，再开平方。");
		// the server refuses the answer while it cannot find the question
		synchronized (store()) {
			question("7001").put("qid", "7001-away");
		}
		tapTopButton(edit, "提交");
		// The latest toast may still be null, so it is turned into a string before the check.
		waitUntil("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传失败"));
		synchronized (store()) {
			question("7001-away").put("qid", "7001");
		}
		// The editor stayed open after the refusal, so the same text is sent again.
		tapTopButton(edit, "提交");
		waitForToast("上传成功");
		assertTrue(edit.isFinishing());
		assertEquals("先移项，再开平方。", question("7001").getJSONArray("answers").getJSONObject(2).getString("txt"));
	}

	@Test
	public void failedPageIsAskedAgainAndAnEmptiedListShowsNoRows() {
		NewHomeActivity home = openMentoring();
		ListView mine = list(home, null);
		// Lets the first tab finish its loading before the second tab is opened.
		waitForToast("没有更多");
		home.findViewById(R.id.page_simple_tab_title2).performClick();
		ListView all = list(home, mine);
		waitUntil("a page", () -> all.getAdapter().getCount() == 6);
		// the next page fails with the network off; asked again once it is back, it comes
		NetworkInfo on = network(home, null);
		scrollToEnd(all);
		waitForToast("网络异常，请检查");
		network(home, on);
		// The same scroll asks again for the page that failed.
		scrollToEnd(all);
		waitUntil("the next page", () -> all.getAdapter().getCount() == 8);
		scrollToEnd(all);
		waitForToast("没有更多");

		// the room's questions are gone from the server: reloaded, the list shows none of the old rows
		synchronized (store()) {
			while (store().table("questions").length() > 0) store().table("questions").remove(0);
		}
		// Tapping the tab that is showing reloads it; the empty answer must clear the old rows,
		// not keep them.
		home.findViewById(R.id.page_simple_tab_title2).performClick();
		waitUntil("the empty view", () -> home.findViewById(R.id.simple_list_empty).getVisibility() == View.VISIBLE);
		assertEquals(0, all.getChildCount());
	}

	@Test
	public void questionsPageSurvivesTurningTheScreen() {
		ActivityController<NewHomeActivity> screen = Robolectric.buildActivity(NewHomeActivity.class, enterApp("zhangsan", "123456")).setup();
		// The screen is turned once before the tab is opened and once while it shows.
		screen.recreate();
		screen.get().findViewById(R.id.bottom_bar_mentoring_text).performClick();
		list(screen.get(), null);
		NewHomeActivity home = screen.recreate().get();
		// After turning, the home comes back on its personal-centre page, not on the question tab.
		assertEquals("个人中心", text(home, R.id.top_bar_title));
		// Opening the tab again must still load the list from its first row.
		home.findViewById(R.id.bottom_bar_mentoring_text).performClick();
		assertEquals("不等式的解集", titles(list(home, null)).get(0));
	}
}
