/*
 * Registers a new account, which lands on the older HomeActivity, and checks its four pages (user
 * centre, learning, homework, questions), the counts on its bottom bar and the screens its entries
 * open, against the server's data. The pages and their tabs are private fields of the home,
 * reached by reflection through page; list, titles, tiles and screen read rows and intents from
 * them. Tests change the server's Store under its own lock, and JobTest keeps and restores the
 * tables changedTables names. JUnit runs a subclass's @After before its superclass's, so
 * awaitRequests lets every request end before restoreTables puts the data back.
 */
package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.CommentListActivity;
import com.melmedex.ebanhui.activity.FaceImageEditActivity;
import com.melmedex.ebanhui.activity.HomeActivity;
import com.melmedex.ebanhui.activity.HomeworkDetailActivity;
import com.melmedex.ebanhui.activity.HudongActivity;
import com.melmedex.ebanhui.activity.LoginActivity;
import com.melmedex.ebanhui.activity.MentoringEditActivity;
import com.melmedex.ebanhui.activity.NoticeListActivity;
import com.melmedex.ebanhui.activity.RegisterActivity;
import com.melmedex.ebanhui.activity.SettingActivity;
import com.melmedex.ebanhui.activity.TableActivity;
import com.melmedex.ebanhui.http.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older home a new account lands on (registering opens it): its four pages, the counts on its
 * bar and its entries, against the stand-in server. What a test changes in the server's data is
 * put back, once the app's requests and pictures have ended.
 */
public class OldHomeTest extends JobTest {

	@Override
	protected String[] changedTables() {
		// JobTest snapshots these four tables before each test and puts them back after it; a
		// table the tests write but left off this list would keep the change for the next test.
		return new String[] {"users", "courses", "questions", "examanswers"};
	}

	/** The app's requests and pictures end before the data is put back. */
	@After
	public void awaitRequests() {
		// Both of HttpHelper's task lists, read by reflection; waitUntil itself already waits on
		// imageGetList, and here every request in httpPostList has to end too.
		for (String name : new String[] {"httpPostList", "imageGetList"}) {
			List<AsyncTask<?, ?, ?>> tasks = ReflectionHelpers.getField(HttpHelper.getInstance(), name);
			// The tests also call this when the answers must have arrived before rows are counted.
			waitUntil("the app's " + name, () -> tasks.stream().allMatch(task -> task.getStatus() == AsyncTask.Status.FINISHED));
		}
	}

	@Test
	public void pagesShowWhatTheServerHoldsAndFollowTheBar() throws Exception {
		HomeActivity home = register();
		assertEquals("个人中心", text(home, R.id.top_bar_title));
		// -1 gives the page's whole view through its getView; the user centre is the page the home
		// opens on.
		View centre = page(home, "userCenter", -1);
		assertEquals("(zhaoliu)", text(centre, R.id.user_name));
		assertEquals("高一(3)班", text(centre, R.id.user_room_name));
		assertEquals("0", text(centre, R.id.user_credit));
		assertEquals("1", text(centre, R.id.user_room_count));
		int shown = servedPixel(store().find("users", "user", "zhaoliu").getString("face"));
		// Compares one pixel, at (1, 1), of the avatar with the same pixel of the face the server
		// holds for the user, waiting while the picture downloads.
		waitUntil("the avatar", () -> pixel((ImageView) centre.findViewById(R.id.user_icon)) == shown);

		// learning: the newest courses, the room's courses by category, none of the user's own
		home.findViewById(R.id.bottom_bar_learning_text).performClick();
		assertEquals("学习课程", text(home, R.id.top_bar_title));
		WebView newest = (WebView) page(home, "learningView", 0).findViewById(R.id.new_course_list_web);
		waitUntil("the newest courses", () -> shadowOf(newest).getLastLoadedUrl() != null);
		// Only the start is checked: the k that follows changes with each log-in.
		assertTrue(shadowOf(newest).getLastLoadedUrl().startsWith("https://wap.school.example/app/newcourse.html?rid=1001&k="));
		page(home, "learningView", -1).findViewById(R.id.page_simple_title3).performClick();
		ListView all = list(page(home, "learningView", 2));
		// Four children: two category names, each followed by one row of tiles.
		waitUntil("the room's courses", () -> all.getChildCount() == 4);
		assertEquals("数学", ((TextView) all.getChildAt(0)).getText().toString());
		// tiles keeps only visible tiles, so the row of three courses gives three names and the
		// next row two.
		assertEquals(Arrays.asList("代数(10)", "几何(2)", "函数专题(1)"), tiles(all.getChildAt(1)));
		assertEquals(Arrays.asList("英语阅读(2)", "英语写作(0)"), tiles(all.getChildAt(3)));
		page(home, "learningView", -1).findViewById(R.id.page_simple_title2).performClick();
		View mine = page(home, "learningView", 1);
		// A new account has joined no courses, so my courses shows its empty view.
		waitUntil("no courses of the user's", () -> mine.findViewById(R.id.simple_list_empty).getVisibility() == View.VISIBLE);

		// a swipe to the next page moves the bar to it: the homework still to do
		ViewPager pager = (ViewPager) home.findViewById(R.id.home_view_pager);
		pager.beginFakeDrag();
		// A drag of most of the pager's width to the left settles on the next page, as a swipe
		// does.
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("我的作业", text(home, R.id.top_bar_title));
		// The bar follows the pager and not only its own taps: homework is in the selected colour
		// and learning is back to normal.
		assertEquals(home.getResources().getColor(R.color.bottom_bar_item_selected), ((TextView) home.findViewById(R.id.bottom_bar_homework_text)).getCurrentTextColor());
		assertEquals(home.getResources().getColor(R.color.bottom_bar_item_normal), ((TextView) home.findViewById(R.id.bottom_bar_learning_text)).getCurrentTextColor());
		// titles reads the laid-out rows of the homework still to do, in the order shown.
		assertEquals(Arrays.asList("第五周数学作业", "第四周英语作业", "第三周数学作业"), titles(list(page(home, "homeworkView", 0)), R.id.item_homework_list_title));

		// questions: the user has none, so the page turns to the room's, newest first
		home.findViewById(R.id.bottom_bar_mentoring_text).performClick();
		assertEquals("互动答疑", text(home, R.id.top_bar_title));
		ListView questions = list(page(home, "mentoringView", 1));
		assertEquals("不等式的解集", titles(questions, R.id.item_mentoring_list_title).get(0));
		assertEquals(View.VISIBLE, page(home, "mentoringView", 0).findViewById(R.id.simple_list_empty).getVisibility());
		// Tab 0 holds the user's own questions and tab 1 the room's; with none of the user's, the
		// inner pager is left on 1.
		assertEquals(1, ((ViewPager) page(home, "mentoringView", -1).findViewById(R.id.mentoring_view_pager)).getCurrentItem());
	}

	@Test
	public void userCentreShowsTheServersCounts() throws JSONException {
		HomeActivity home = register();
		View centre = page(home, "userCenter", -1);
		// The counts come with their own request, so their arrival is awaited through the homework
		// badge turning visible.
		waitUntil("the counts", () -> home.findViewById(R.id.bottom_bar_homework_new_count).getVisibility() == View.VISIBLE);
		assertEquals("5", text(home, R.id.bottom_bar_homework_new_count));
		// A zero count hides its badge with GONE rather than showing 0, except pay_count, which
		// shows the number.
		assertEquals(View.GONE, home.findViewById(R.id.bottom_bar_learning_new_count).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.bottom_bar_mentoring_new_count).getVisibility());
		assertEquals(View.VISIBLE, centre.findViewById(R.id.user_notice_count).getVisibility());
		assertEquals("7", text(centre, R.id.user_notice_count));
		assertEquals("0", text(centre, R.id.user_pay_count));

		// meanwhile the user joins two courses, one of them paid, and has a question answered
		synchronized (store()) {
			String uid = store().find("users", "user", "zhaoliu").getString("uid");
			// Adding the user's uid to a course's students joins the user to it.
			store().find("courses", "fid", "21").getJSONArray("students").put(uid);
			store().find("courses", "fid", "23").getJSONArray("students").put(uid);
			for (String qid : new String[] {"7001", "7003"}) {
				// Each question is copied through its text, so the new row gets a fresh qid from
				// newId and the user's uid while the original row stays as it was.
				store().table("questions").put(new JSONObject(store().find("questions", "qid", qid).toString()).put("qid", store().newId()).put("uid", uid));
			}
		}
		// back from another page returns to the user centre, which asks again
		home.findViewById(R.id.bottom_bar_learning_text).performClick();
		// Back from the learning page returns to the user centre instead of leaving the home, and
		// coming back there asks for the counts again.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("个人中心", text(home, R.id.top_bar_title));
		// Two courses joined give the learning count 2; the count is awaited, since it comes with
		// the new answer.
		waitUntil("the new counts", () -> "2".equals(text(home, R.id.bottom_bar_learning_new_count)));
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_bar_learning_new_count).getVisibility());
		assertEquals("5", text(home, R.id.bottom_bar_homework_new_count));
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_bar_mentoring_new_count).getVisibility());
		// Of the two questions copied to the user, the mentoring badge counts 1.
		assertEquals("1", text(home, R.id.bottom_bar_mentoring_new_count));
		assertEquals("1", text(centre, R.id.user_pay_count));
	}

	@Test
	public void userCentreEntriesOpenTheirScreens() throws Exception {
		HomeActivity home = register();
		View centre = page(home, "userCenter", -1);
		// Each pair is an entry's view id and the screen it must start; every start is taken off
		// with nextStarted before the next tap.
		Object[][] entries = {{R.id.user_notice, NoticeListActivity.class}, {R.id.user_comment, CommentListActivity.class},
				{R.id.user_hudong, HudongActivity.class}, {R.id.user_table, TableActivity.class}};
		for (Object[] entry : entries) {
			centre.findViewById((Integer) entry[0]).performClick();
			assertEquals(((Class<?>) entry[1]).getName(), screen(nextStarted(home)));
		}
		// with one room the room's name switches to no other
		centre.findViewById(R.id.user_room_name).performClick();
		// A second of looper time covers the delay before a screen would start; nothing starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(home).peekNextStartedActivity());

		// the avatar, from the gallery through the editor: the page shows the one the server now holds
		ImageView icon = (ImageView) centre.findViewById(R.id.user_icon);
		icon.performClick();
		// The avatar's dialog offers a local picture, which starts an ACTION_GET_CONTENT request.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_local).performClick();
		Intent gallery = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The content resolver answers the picked URI with the bytes the server serves for the
		// photo, so the app reads a real picture.
		shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(fetchBytes(Store.image("photo"), null)));
		// Results between activities built by Robolectric are not passed on by themselves, so
		// receiveResult hands each one to the home by hand.
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(FaceImageEditActivity.class.getName(), screen(edit));
		// The home starts the editor with the picked URI as its data.
		assertEquals(picked, edit.getData());
		FaceImageEditActivity editor = open(FaceImageEditActivity.class, edit);
		// The editor's picture is decoded before it can be confirmed, so its drawable is awaited.
		waitUntil("the crop frame", () -> ((ImageView) editor.findViewById(R.id.image_edit_editer)).getDrawable() != null);
		editor.findViewById(R.id.image_edit_confirm).performClick();
		editor.findViewById(R.id.image_edit_confirm).performClick();
		waitUntil("the upload", editor::isFinishing);
		shadowOf(home).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		String face = store().find("users", "user", "zhaoliu").getString("face");
		// After the upload the user's face names a file the Store holds, with bytes in it.
		assertTrue(face, store().file(face).length > 0);
		int shown = servedPixel(face);
		// The avatar has to show the new face, judged by the same pixel of the picture the server
		// now serves.
		waitUntil("the new avatar", () -> pixel(icon) == shown);

		// settings replace the home
		centre.findViewById(R.id.user_setting).performClick();
		assertEquals(SettingActivity.class.getName(), screen(nextStarted(home)));
		// Opening settings finishes the home as well.
		assertTrue(home.isFinishing());
	}

	@Test
	public void askedQuestionAndHandedInHomeworkShowOnReturn() throws Exception {
		HomeActivity home = register();
		home.findViewById(R.id.bottom_bar_mentoring_text).performClick();
		ViewPager tabs = (ViewPager) page(home, "mentoringView", -1).findViewById(R.id.mentoring_view_pager);
		// The room's questions tab comes after the answer that the user has none, so it is
		// awaited.
		waitUntil("the room's questions", () -> tabs.getCurrentItem() == 1);
		page(home, "mentoringView", -1).findViewById(R.id.mentoring_page_title_ask).performClick();
		Intent ask = shadowOf(home).getNextStartedActivity();
		assertEquals(MentoringEditActivity.class.getName(), screen(ask));
		MentoringEditActivity edit = open(MentoringEditActivity.class, ask);
		assertEquals("提问", text(edit, R.id.top_bar_title));
		((EditText) edit.findViewById(R.id.mentoring_edit_title)).setText("勾股定理怎么用");
		((EditText) edit.findViewById(R.id.mentoring_edit_text)).setText("两条直角边是3和4，斜边是多少？");
		// AskTest's helpers choose the course and press the top button, as the asking screen's own
		// test does.
		AskTest.pickCourse(edit, "几何");
		AskTest.tapTopButton(edit, "提交");
		waitForToast("上传成功");
		// The asking screen's result, with its intent, is handed back to the home.
		shadowOf(home).receiveResult(ask, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// On the result the tabs move to the user's own questions, where the new one is the only
		// row.
		assertEquals(0, tabs.getCurrentItem());
		assertEquals(Arrays.asList("勾股定理怎么用"), titles(list(page(home, "mentoringView", 0)), R.id.item_mentoring_list_title));

		// a homework row opens its page; handed in there, it leaves the list on return
		home.findViewById(R.id.bottom_bar_homework_text).performClick();
		ListView todo = list(page(home, "homeworkView", 0));
		assertEquals("第五周数学作业", titles(todo, R.id.item_homework_list_title).get(0));
		shadowOf(todo).performItemClick(0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeworkDetailActivity.class.getName(), screen(open));
		// The first homework row starts its page with eid 601.
		assertEquals("601", open.getStringExtra("eid"));
		HomeworkDetailActivity detail = open(HomeworkDetailActivity.class, open);
		WebView web = (WebView) detail.findViewById(R.id.homework_detail_web);
		// formAction gives the address the loaded page's form posts to.
		String form = HomeworkTest.formAction(shadowOf(web).getLastLoadedUrl());
		HomeworkTest.button(detail, "交作业").performClick();
		// Posts the answers to that form as the web view would, then passes the urlredirect
		// command of the answer to the page's web view.
		HomeworkTest.command(web, HomeworkTest.ebhp(fetch(form, "flag=1&q6011=3"), "urlredirect"));
		waitForToast("提交成功");
		detail.findViewById(R.id.top_bar_return).performClick();
		shadowOf(home).receiveResult(open, shadowOf(detail).getResultCode(), null);
		// On return the list asks again; the homework handed in is gone, so another title heads
		// the list.
		waitUntil("the list again", () -> todo.getChildCount() > 0 && "第四周英语作业".equals(text(todo.getChildAt(0), R.id.item_homework_list_title)));

		// the user centre counts one homework less, and the month timetable marks today for both
		home.findViewById(R.id.bottom_bar_user_center_text).performClick();
		// One homework fewer: 5 becomes 4.
		waitUntil("the new count", () -> "4".equals(text(home, R.id.bottom_bar_homework_new_count)));
		page(home, "userCenter", -1).findViewById(R.id.user_table).performClick();
		Intent month = nextStarted(home);
		assertEquals(TableActivity.class.getName(), screen(month));
		TableActivity table = open(TableActivity.class, month);
		// The timetable carries the same bottom bar, with the same count.
		assertEquals("4", text(table, R.id.bottom_bar_homework_new_count));
		Date now = new Date();
		// getDays gives the dates of the month's grid in order, so the index of today's yyyy-MM-dd
		// is its cell: for index 10, row week1 and column week_day3.
		int day = Arrays.asList(TableActivity.getDays(Integer.parseInt(new SimpleDateFormat("yyyy").format(now)),
				Integer.parseInt(new SimpleDateFormat("MM").format(now)))).indexOf(new SimpleDateFormat("yyyy-MM-dd").format(now));
		int[] rows = {R.id.week0, R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5};
		int[] days = {R.id.week_day0, R.id.week_day1, R.id.week_day2, R.id.week_day3, R.id.week_day4, R.id.week_day5, R.id.week_day6};
		View today = table.findViewById(rows[day / 7]).findViewById(days[day % 7]);
		// Both the question and the homework mark today's cell, while week_item1 stays INVISIBLE.
		waitUntil("today's marks", () -> today.findViewById(R.id.week_item2).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, today.findViewById(R.id.week_item3).getVisibility());
		assertEquals(View.INVISIBLE, today.findViewById(R.id.week_item1).getVisibility());
	}

	@Test
	public void listsShowEachRowOnceAndNoneTheServerNoLongerGives() throws Exception {
		HomeActivity home = register();
		// all courses, left and shown again before they came: each course once
		home.findViewById(R.id.bottom_bar_learning_text).performClick();
		View learning = page(home, "learningView", -1);
		// All courses, then my courses, then all courses again, tapped before any answer arrives.
		for (int id : new int[] {R.id.page_simple_title3, R.id.page_simple_title2, R.id.page_simple_title3}) learning.findViewById(id).performClick();
		ListView all = list(page(home, "learningView", 2));
		awaitRequests();
		// After every answer has come there are still 4 rows: answers replace rows rather than add
		// to them.
		assertEquals(4, all.getAdapter().getCount());
		// shown again with the network off: the old rows go
		NetworkInfo on = network(home, null);
		learning.findViewById(R.id.page_simple_title2).performClick();
		learning.findViewById(R.id.page_simple_title3).performClick();
		awaitRequests();
		assertEquals(0, all.getChildCount());
		network(home, on);

		// the homework's next page fails with the network off, and comes when asked again
		home.findViewById(R.id.bottom_bar_homework_text).performClick();
		ListView todo = list(page(home, "homeworkView", 0));
		// The first page of homework holds three rows.
		assertEquals(3, titles(todo, R.id.item_homework_list_title).size());
		// Clears the toasts so far, so the wait below sees only a toast raised after this point.
		ShadowToast.reset();
		network(home, null);
		// An idle scroll state asks for the next page, which fails while the network is off.
		shadowOf(todo).getOnScrollListener().onScrollStateChanged(todo, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForToast("网络异常，请检查");
		network(home, on);
		shadowOf(todo).getOnScrollListener().onScrollStateChanged(todo, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Asked again with the network back, the page comes: 3 rows plus 2.
		waitUntil("the next page", () -> todo.getAdapter().getCount() == 5);

		// out of the room, the homework shown again is none
		synchronized (store()) {
			// With no rooms left, the user's homework from the server is empty.
			store().find("users", "user", "zhaoliu").put("rooms", new JSONArray());
		}
		home.findViewById(R.id.bottom_bar_learning_text).performClick();
		// Leaving for learning and coming back reloads the homework page.
		home.findViewById(R.id.bottom_bar_homework_text).performClick();
		waitUntil("the empty view", () -> page(home, "homeworkView", 0).findViewById(R.id.simple_list_empty).getVisibility() == View.VISIBLE);
		// The rows shown before are gone; only the empty view remains.
		assertEquals(0, todo.getChildCount());
	}

	/** Launches the app, registers a new account from the log-in screen and gives the home it opens. */
	static HomeActivity register() {
		// launch gives the log-in screen of a start with nothing saved, and register starts from
		// there.
		LoginActivity login = launch();
		login.findViewById(R.id.login_btn_register).performClick();
		RegisterActivity register = open(RegisterActivity.class, nextStarted(login));
		((EditText) register.findViewById(R.id.regsiter_id_edit)).setText("zhaoliu");
		((EditText) register.findViewById(R.id.regsiter_password_edit)).setText("pass01");
		((EditText) register.findViewById(R.id.regsiter_password_comfirm_edit)).setText("pass01");
		((EditText) register.findViewById(R.id.regsiter_email_edit)).setText("zhaoliu@mail.school.example");
		register.findViewById(R.id.regsiter_btn).performClick();
		// The registration's next screen is the older home, opened with the intent it was started
		// with.
		return open(HomeActivity.class, nextStarted(register));
	}

	/** A page of the home (a field of the screen), or with an index >= 0 that page's tab. */
	static View page(HomeActivity home, String field, int index) {
		// The page object is a private field of the home named by field.
		Object view = ReflectionHelpers.getField(home, field);
		// A negative index gives the page's own view through its getView.
		if (index < 0) return ReflectionHelpers.callInstanceMethod(view, "getView");
		List<View> tabs = ReflectionHelpers.getField(view, "pageList");
		// Otherwise the tab's view from the page's pageList; an index past its end throws.
		return tabs.get(index);
	}

	static ListView list(View tab) {
		// Each tab of these pages keeps its rows in a list with the id simple_list.
		return (ListView) tab.findViewById(R.id.simple_list);
	}

	/** The titles of the rows the list shows, once it has some. */
	static List<String> titles(ListView list, int id) {
		// Only rows laid out as children are read, so rows scrolled out of view are left out.
		waitUntil("the rows", () -> list.getChildCount() > 0);
		String[] titles = new String[list.getChildCount()];
		for (int i = 0; i < titles.length; i++) titles[i] = text(list.getChildAt(i), id);
		return Arrays.asList(titles);
	}

	/** The names on the course tiles of a row. */
	static List<String> tiles(View row) {
		// A row has up to three tiles; the ones left out are not visible.
		int[] ids = {R.id.item_course_list_item1, R.id.item_course_list_item2, R.id.item_course_list_item3};
		List<String> names = new ArrayList<>();
		for (int id : ids) {
			if (row.findViewById(id).getVisibility() == View.VISIBLE) names.add(text(row.findViewById(id), R.id.item_course_list_name));
		}
		return names;
	}

	static String screen(Intent intent) {
		// The class name the intent starts, to compare with a screen's class.
		return intent.getComponent().getClassName();
	}
}
