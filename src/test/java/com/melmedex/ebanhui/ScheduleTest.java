/*
 * Drives the timetable screens through Robolectric. The home's timetable button opens a
 * WebActivity on the calendar page. Links on that page are found by fetching its HTML and handing
 * the address to the screen's own WebViewClient, and the intents this starts open
 * TableDetailActivity for one day and one type. The third test reaches the same day through
 * TableActivity's month grid instead. Each step's intent is taken from the screen before it and
 * opened by hand, so the order of clicks and opens matters, and list rows exist only once the
 * adapter has arrived and populateItems has laid them out.
 */
package com.melmedex.ebanhui;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.CourswareDetailActivity;
import com.melmedex.ebanhui.activity.HomeworkDetailActivity;
import com.melmedex.ebanhui.activity.MentoringDetailActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.TableActivity;
import com.melmedex.ebanhui.activity.TableDetailActivity;
import com.melmedex.ebanhui.activity.WebActivity;

import org.junit.Test;

import java.net.URL;
import java.time.YearMonth;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timetable page and a day of it, and the month timetable, against the stand-in server. */
public class ScheduleTest extends JobTest {

	@Test
	public void timetablePageOpensADayAndItsCourseware() throws Exception {
		NewHomeActivity home = open(NewHomeActivity.class, enterApp("zhangsan", "123456"));
		home.findViewById(R.id.user_table).performClick();
		WebActivity web = open(WebActivity.class, nextStarted(home));
		WebView webView = (WebView) web.findViewById(R.id.web);
		// Robolectric's WebView renders no page, so the test reads the last URL it was asked to
		// load and later fetches that URL itself to look at the page.
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://wap.learning.example/app/calendar.html?rid=1001&k="));
		YearMonth now = YearMonth.now();
		// The heading has no zero padding: month 3 shows as 3月, not 03月.
		assertTrue(fetch(url, null).contains("<h3>" + now.getYear() + "年" + now.getMonthValue() + "月</h3>"));

		// the page's list of months with records leads to March 2024, whose days link to the day's study
		String march = follow(webView, link(url, "2024年3月"));
		// follow only calls shouldOverrideUrlLoading, so this holds only because the screen's
		// client loads the month page into the view itself.
		assertEquals(march, shadowOf(webView).getLastLoadedUrl());
		assertTrue(fetch(march, null).contains("<li>2024-03-12 <a"));
		// Following a day's link starts a screen instead of loading a page. Its intent carries
		// 2024-03-05, not the 2024-03-12 listed above.
		follow(webView, link(march, "听课2"));
		Intent day = shadowOf(web).getNextStartedActivity();
		assertEquals(TableDetailActivity.class.getName(), day.getComponent().getClassName());
		// A day intent of type "l" leads to that day's coursewares. The second test sees "a" for
		// questions.
		assertEquals("l", day.getStringExtra("type"));
		assertEquals("2024-03-05", day.getStringExtra("d"));

		TableDetailActivity detail = open(TableDetailActivity.class, day);
		ListView list = (ListView) detail.findViewById(R.id.simple_list);
		// The adapter is set only once the day's data arrives asynchronously, so the test polls
		// for it. populateItems then lays out the rows; without it, getChildCount stays zero.
		waitUntil("the day's coursewares", () -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		// Row 1 is the day's second courseware. Its time line shows the length and the last
		// position, and its date line shows the first and last study.
		View row = list.getChildAt(1);
		assertEquals("1.3 集合讲解录音", text(row, R.id.item_courseware_list_title));
		assertEquals("课件时长：15:05/上次：15:05", text(row, R.id.item_courseware_list_time));
		assertEquals("首次学习：2024-03-05/上次：2024-03-12", text(row, R.id.item_courseware_list_date));

		// Clicking the row opens that courseware by its id and file type.
		shadowOf(list).performItemClick(1);
		Intent courseware = nextStarted(detail);
		assertEquals(CourswareDetailActivity.class.getName(), courseware.getComponent().getClassName());
		assertEquals("103", courseware.getStringExtra("id"));
		assertEquals("mp3", courseware.getStringExtra("filetype"));
	}

	@Test
	public void timetableDaysListTheirHomeworkAndQuestions() throws Exception {
		NewHomeActivity home = open(NewHomeActivity.class, enterApp("zhangsan", "123456"));
		home.findViewById(R.id.user_table).performClick();
		WebActivity web = open(WebActivity.class, nextStarted(home));
		WebView webView = (WebView) web.findViewById(R.id.web);
		String url = shadowOf(webView).getLastLoadedUrl();

		// 2026-03-03: the homework handed in that day; its row opens the homework as handed in
		follow(webView, link(follow(webView, link(url, "2026年3月")), "作业1"));
		// The day intent is taken straight from the web screen, because following a day link
		// starts an activity.
		TableDetailActivity homework = open(TableDetailActivity.class, shadowOf(web).getNextStartedActivity());
		ListView list = (ListView) homework.findViewById(R.id.simple_list);
		waitUntil("the day's homework", () -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		assertEquals("第一周数学作业", text(list.getChildAt(0), R.id.item_homework_list_title));
		shadowOf(list).performItemClick(0);
		Intent exam = nextStarted(homework);
		assertEquals(HomeworkDetailActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals("605", exam.getStringExtra("eid"));
		// The homework row passes 2 as type. 0 is only getIntExtra's fallback when the extra is
		// missing.
		assertEquals(2, exam.getIntExtra("type", 0));

		// 2026-12-01: the question asked that day, and not those of other days or users
		follow(webView, link(follow(webView, link(url, "2026年12月")), "答疑1"));
		Intent day = shadowOf(web).getNextStartedActivity();
		assertEquals("a", day.getStringExtra("type"));
		assertEquals("2026-12-01", day.getStringExtra("d"));
		TableDetailActivity questions = open(TableDetailActivity.class, day);
		ListView asked = (ListView) questions.findViewById(R.id.simple_list);
		waitUntil("the day's questions", () -> asked.getAdapter() != null);
		shadowOf(asked).populateItems();
		assertEquals(1, asked.getChildCount());
		assertEquals("一元二次方程怎么解", text(asked.getChildAt(0), R.id.item_mentoring_list_title));
		shadowOf(asked).performItemClick(0);
		Intent question = nextStarted(questions);
		assertEquals(MentoringDetailActivity.class.getName(), question.getComponent().getClassName());
		assertEquals("7001", question.getStringExtra("qid"));
	}

	@Test
	public void monthTimetableShowsTheMonthsCountsAndOpensADay() {
		enterApp("zhangsan", "123456");
		// TableActivity is opened directly with an empty intent, after enterApp has logged the
		// user in, not through the home.
		TableActivity table = open(TableActivity.class, new Intent());
		table.findViewById(R.id.year_text).performClick();
		// The assertions below show the year list starts at 2013, so 2024 is item 2024 - 2013 =
		// 11. The month list is zero-based, so item 2 is March, shown as 03.
		shadowOf((ListView) table.findViewById(R.id.year_list)).performItemClick(2024 - 2013);
		shadowOf((ListView) table.findViewById(R.id.month_list)).performItemClick(2);
		assertEquals("2024", ((TextView) table.findViewById(R.id.year_text)).getText().toString());
		assertEquals("03", ((TextView) table.findViewById(R.id.month_text)).getText().toString());

		// March 2024 begins on a Friday: the grid runs from 2024-02-25 to 2024-04-06
		View march5 = cell(table, 9);
		// week_item1 becomes visible only after the month's counts have arrived, so it doubles as
		// the wait condition.
		waitUntil("the month's counts", () -> march5.findViewById(R.id.week_item1).getVisibility() == View.VISIBLE);
		assertEquals("05", text(march5, R.id.day_num));
		assertEquals(View.INVISIBLE, march5.findViewById(R.id.week_item2).getVisibility());
		// Index 16 is 12 March, and index 38 is 3 April, a day of the next month still inside the
		// grid. Index 10, 6 March, has nothing.
		assertEquals(View.VISIBLE, cell(table, 16).findViewById(R.id.week_item1).getVisibility());
		assertEquals(View.VISIBLE, cell(table, 38).findViewById(R.id.week_item1).getVisibility());
		assertEquals(View.INVISIBLE, cell(table, 10).findViewById(R.id.week_item1).getVisibility());

		// Tapping the cell gives the same day and type as the calendar page's link in the first
		// test.
		march5.performClick();
		Intent day = nextStarted(table);
		assertEquals("l", day.getStringExtra("type"));
		assertEquals("2024-03-05", day.getStringExtra("d"));
		TableDetailActivity detail = open(TableDetailActivity.class, day);
		assertEquals("2024-03-05", text(detail.getWindow().getDecorView(), R.id.table_detail_date_begin));
		ListView list = (ListView) detail.findViewById(R.id.simple_list);
		waitUntil("the day's coursewares", () -> list.getAdapter() != null);
		// Only the adapter's count is checked here, so no rows need to be laid out.
		assertEquals(2, list.getAdapter().getCount());
	}

	/**
	 * Maps a grid index to its cell in six rows of seven days: row is index / 7 and column is
	 * index % 7, so 38 is row 5, column 3.
	 */
	private static View cell(TableActivity table, int index) {
		int[] rows = {R.id.week0, R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5};
		int[] days = {R.id.week_day0, R.id.week_day1, R.id.week_day2, R.id.week_day3, R.id.week_day4, R.id.week_day5, R.id.week_day6};
		return table.findViewById(rows[index / 7]).findViewById(days[index % 7]);
	}

	/** Follows a link of the page through the screen's own WebViewClient. */
	private static String follow(WebView webView, String url) {
		// The client's boolean answer is ignored and the URL is handed back, so calls can nest
		// inside link(...).
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		return url;
	}

	/** The address of the page's link with this text. */
	private static String link(String page, String text) throws Exception {
		// The text goes into the pattern as it is and must match the anchor's whole text. The
		// first such anchor on the page wins.
		Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + text + "</a>").matcher(fetch(page, null));
		assertTrue(text, m.find());
		// HTML writes & as &amp; in attribute values, so it is turned back before the address is
		// used.
		String href = m.group(1).replace("&amp;", "&");
		// ebhp addresses are kept as they are. Any other href is resolved against the page, so a
		// relative link becomes a full https address.
		return href.startsWith("ebhp") ? href : new URL(new URL(page), href).toString();
	}
}
