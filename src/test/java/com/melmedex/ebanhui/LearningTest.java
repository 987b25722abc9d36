/*
 * Drives the learning page of NewHomeActivity after a full start and log-in, and checks what the
 * server's data makes it show: the newest-courses web page, the course tiles of my and all
 * courses, a course's paged catalog, and the screens each tap starts. learning gives the home with
 * that page open; courses switches a tab and waits for rows; tile picks one tile of a row. For web
 * pages, command pulls an ebhp link out of the page as fetched from the server, and tap hands it
 * to the web view's own client as a tapped link would be. Started screens are read from the intent
 * nextStarted returns, and opened with open only when their contents are checked.
 */
package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.CourswareDetailActivity;
import com.melmedex.ebanhui.activity.LearningCatalogActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.NewPlayerActivity;
import com.melmedex.ebanhui.activity.WebActivity;
import com.melmedex.ebanhui.data.CatalogData;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.SettingHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Newest courses, my and all courses, and a course's catalog, against the stand-in server. */
public class LearningTest extends JobTest {

	/** Starts the app at its launcher, logs in and opens 学习课程 on the home screen (its first tab, the newest courses). */
	static NewHomeActivity learning(String user, String password) {
		// enterApp gives the intent the room screen started, so the home is built as the app
		// itself would start it.
		NewHomeActivity home = open(NewHomeActivity.class, enterApp(user, password));
		home.findViewById(R.id.bottom_bar_learning_text).performClick();
		// Runs what the click queued on the main looper before the caller reads the views.
		shadowOf(getMainLooper()).idle();
		return home;
	}

	/** A page or file of the server, as the web view gets it. */
	/** The link of the page's ebhp command with this method (and courseware id, when given). */
	static String command(String page, String method, String id) {
		Matcher m = Pattern.compile("href='(ebhp://[^']*)'").matcher(page);
		while (m.find()) {
			// The first link in page order that holds both fragments wins; with a null id only the
			// method has to match.
			if (m.group(1).contains("\"method\":\"" + method + "\"") && (id == null || m.group(1).contains("\"id\":\"" + id + "\""))) return m.group(1);
		}
		// The whole page goes into the failure message, so it shows which commands the page did
		// hold.
		throw new AssertionError("no " + method + " " + id + " in " + page);
	}

	/** Taps a link of a page through the web view's own client. */
	static void tap(WebView web, String url) {
		// shouldOverrideUrlLoading on the client the app set is the path a tapped link takes, so
		// the app reacts without the web view loading anything.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Shows my courses (tab 2) or all courses (tab 3) and gives the list once it has rows. */
	static ListView courses(Activity home, int tab) {
		// 2 picks title2, and any other value picks title3, so every tab other than 2 shows all
		// courses.
		home.findViewById(tab == 2 ? R.id.page_simple_tab_title2 : R.id.page_simple_tab_title3).performClick();
		shadowOf(getMainLooper()).idle();
		ListView list = (ListView) home.findViewById(R.id.simple_list);
		// waitUntil also waits for the pictures still being fetched, so the tiles' icons have
		// settled when the list is returned.
		waitUntil("the courses", () -> list.getChildCount() > 0);
		return list;
	}

	/** The tile (0-2) of a row of courses. */
	static View tile(ListView list, int row, int tile) {
		// row is a child index, so only rows laid out on screen can be reached; tile beyond 2 is
		// outside the array and throws.
		int[] ids = {R.id.item_course_list_item1, R.id.item_course_list_item2, R.id.item_course_list_item3};
		return list.getChildAt(row).findViewById(ids[tile]);
	}

	@Test
	public void newestCoursesPageOpensCoursewarePageAndPlayer() throws IOException {
		NewHomeActivity home = learning("zhangsan", "123456");
		WebView web = (WebView) home.findViewById(R.id.new_course_list_web);
		String k = SettingHelper.getK(home);
		// The URL carries the room id and the k value SettingHelper kept at log-in, which changes
		// from one log-in to the next.
		assertEquals("https://wap.learning.example/app/newcourse.html?rid=1001&k=" + k, shadowOf(web).getLastLoadedUrl());
		// Fetching the same URL gives the page the web view would show, so its order and its
		// commands can be checked.
		String page = fetch(shadowOf(web).getLastLoadedUrl(), null);
		assertTrue(page, page.indexOf("Unit 1 Listening") < page.indexOf("2.5 奇偶性"));
		assertFalse(page, page.contains("数论初步"));

		// The coursepage command for courseware 110 must start the detail screen with type 1 and
		// the id as a string.
		tap(web, command(page, "coursepage", "110"));
		Intent next = nextStarted(home);
		assertEquals(CourswareDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("type", 0));
		assertEquals("110", next.getStringExtra("id"));
		CourswareDetailActivity detail = open(CourswareDetailActivity.class, next);
		// The detail screen loads the curl extra it was started with, unchanged, and that page
		// carries the courseware's heading.
		String curl = shadowOf((WebView) detail.findViewById(R.id.courseware_detail_web)).getLastLoadedUrl();
		assertEquals(next.getStringExtra("curl"), curl);
		assertTrue(fetch(curl, null).contains("<h3>2.5 奇偶性</h3>"));

		// A play command from the same page starts the player with the media URL under Store.BASE;
		// skip is read with a default of -1, so 0 shows it was set.
		tap(web, command(page, "play", "110"));
		next = nextStarted(home);
		assertEquals(NewPlayerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Store.BASE + "/media/110.flv", next.getStringExtra("url"));
		assertEquals("110", next.getStringExtra("id"));
		assertEquals(0, next.getLongExtra("skip", -1));
	}

	@Test
	public void myAndAllCoursesShowTilesThatOpenCatalogOrPurchasePage() throws IOException {
		NewHomeActivity home = learning("zhangsan", "123456");
		// Rows alternate: a category's name as a plain TextView, then a row of up to three tiles,
		// so two categories with one tile row each give the count of 4.
		ListView list = courses(home, 2);
		assertEquals("数学", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("代数(10)", text(tile(list, 1, 0), R.id.item_course_list_name));
		assertEquals("几何(2)", text(tile(list, 1, 1), R.id.item_course_list_name));
		// A row with two courses keeps its third tile INVISIBLE, holding its place in the row.
		assertEquals(View.INVISIBLE, tile(list, 1, 2).getVisibility());
		assertEquals("英语", ((TextView) list.getChildAt(2)).getText().toString());
		assertEquals("英语阅读(2)", text(tile(list, 3, 0), R.id.item_course_list_name));
		assertEquals(4, list.getCount());
		byte[] picture = fetchBytes(Store.image("course-21"), null);
		Bitmap served = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		ImageView icon = (ImageView) tile(list, 1, 0).findViewById(R.id.item_course_list_icon);
		// The icon has to equal the picture the server serves for the tile's course, decoded the
		// same way; the wait covers the picture still arriving.
		waitUntil("the course picture", () -> ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(served));

		tile(list, 1, 0).performClick();
		Intent next = nextStarted(home);
		assertEquals(LearningCatalogActivity.class.getName(), next.getComponent().getClassName());
		// The tile passes its course's fid and its name without the count in brackets.
		assertEquals("21", next.getStringExtra("fid"));
		assertEquals("代数", next.getStringExtra("title"));

		list = courses(home, 3);
		assertEquals("函数专题(1)", text(tile(list, 1, 2), R.id.item_course_list_name));
		// On all courses, only a course the user has not joined shows pay_now; a joined one has it
		// GONE.
		assertEquals(View.VISIBLE, tile(list, 1, 2).findViewById(R.id.item_course_list_pay_now).getVisibility());
		assertEquals(View.GONE, tile(list, 1, 0).findViewById(R.id.item_course_list_pay_now).getVisibility());
		assertEquals("英语写作(0)", text(tile(list, 3, 1), R.id.item_course_list_name));
		tile(list, 1, 2).performClick();
		next = nextStarted(home);
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		String url = next.getStringExtra("url");
		// A course still to pay opens a WebActivity on its ibuy page, with the log-in's k
		// appended.
		assertTrue(url, url.endsWith("/ibuy/35.html?k=" + SettingHelper.getK(home)));

		// the purchase page, fetched as the app names it
		WebActivity buy = open(WebActivity.class, next);
		WebView web = (WebView) buy.findViewById(R.id.web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String page = fetch(url, null);
		assertTrue(page, page.contains("<h3>函数专题</h3>"));
		// Takes the ebhp link whose link text is 支付宝支付, to tap it as the user would.
		Matcher alipay = Pattern.compile("href='(ebhp://[^']*)'>支付宝支付").matcher(page);
		assertTrue(page, alipay.find());
		tap(web, alipay.group(1));
		// The payment that does not complete finishes the purchase screen with RESULT_CANCELED and
		// the toast 支付未完成.
		waitUntil("the unpaid answer", buy::isFinishing);
		waitForToast("支付未完成");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
	}

	@Test
	public void myCoursesTappedTwiceShowEachCourseOnce() {
		NewHomeActivity home = learning("zhangsan", "123456");
		ListView list = courses(home, 2);
		// Two more taps after the list is full start more requests for the same rows.
		home.findViewById(R.id.page_simple_tab_title2).performClick();
		home.findViewById(R.id.page_simple_tab_title2).performClick();
		List<AsyncTask<?, ?, ?>> requests = ReflectionHelpers.getField(HttpHelper.getInstance(), "httpPostList");
		// Every request in HttpHelper's httpPostList has to finish, so that all answers have
		// reached the adapter before it is counted.
		waitUntil("the answers", () -> requests.stream().allMatch(task -> task.getStatus() == AsyncTask.Status.FINISHED));
		// Still 4 rows: answers arriving more than once replace the rows rather than add to them.
		assertEquals(4, list.getAdapter().getCount());
	}

	/** Scrolls a list to its last row, where it comes to rest. */
	private static void scrollToEnd(ListView list) {
		// setSelection brings the last row on screen and idle lets the list lay it out before the
		// scroll listener is told.
		list.setSelection(list.getCount() - 1);
		shadowOf(getMainLooper()).idle();
		// The list's own scroll listener is called with SCROLL_STATE_IDLE, as when a fling comes
		// to rest.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void catalogPagesToItsEndAndOpensCourseware() {
		NewHomeActivity home = learning("zhangsan", "123456");
		tile(courses(home, 2), 1, 0).performClick();
		LearningCatalogActivity catalog = open(LearningCatalogActivity.class, nextStarted(home));
		ListView list = (ListView) catalog.findViewById(R.id.learnling_catalog_list);
		// 8 counts the adapter's first page, while getChildCount > 0 makes sure rows are laid out
		// before getChildAt reads them.
		waitUntil("page 1", () -> list.getCount() == 8 && list.getChildCount() > 0);
		assertEquals("第一章 集合", text(list.getChildAt(0), R.id.item_catalog_text));
		assertEquals("1.1 集合的概念", text(list.getChildAt(1), R.id.item_catalog_content_name));
		assertEquals("王老师", text(list.getChildAt(1), R.id.item_catalog_content_username));
		assertEquals("2024-03-01", text(list.getChildAt(1), R.id.item_catalog_content_date));

		// a page that fails (no network) is asked for again
		NetworkInfo online = network(catalog, null);
		scrollToEnd(list);
		waitForToast("网络异常，请检查");
		network(catalog, online);
		scrollToEnd(list);
		// The page that failed is asked for again, not skipped: 8 rows plus a page of 4 makes 12,
		// with the last at position 11.
		waitUntil("page 2", () -> list.getCount() == 12);
		assertEquals("2.5 奇偶性", ((CatalogData) list.getItemAtPosition(11)).getName());
		scrollToEnd(list);
		// A further scroll past the last page only shows the toast 没有更多; the count stays 12.
		waitForToast("没有更多");
		assertEquals(12, list.getCount());

		// Position 3 of the catalog is courseware 103, started with type 0.
		shadowOf(list).performItemClick(3);
		Intent next = nextStarted(catalog);
		assertEquals(CourswareDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("103", next.getStringExtra("id"));
		assertEquals("1.3 集合讲解录音", next.getStringExtra("title"));
		assertEquals(0, next.getIntExtra("type", -1));
	}
}
