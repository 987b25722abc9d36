package com.melmedex.ebanhui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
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
import com.melmedex.ebanhui.activity.SelectCourseActivity;
import com.melmedex.ebanhui.activity.SelectTeacherActivity;
import com.melmedex.ebanhui.activity.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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

	private String questions;

	@Before
	public void keepQuestions() {
		questions = store().table("questions").toString();
	}

	/** Puts the questions back as they were, so that each test starts from the seed data. */
	@After
	public void restoreQuestions() throws JSONException {
		JSONArray table = store().table("questions");
		JSONArray kept = new JSONArray(questions);
		synchronized (store()) {
			while (table.length() > 0) table.remove(0);
			for (int i = 0; i < kept.length(); i++) table.put(kept.get(i));
		}
	}

	/** From the launcher (which sets up the app's messages), logs in as zhangsan and opens "互动答疑". */
	static NewHomeActivity openMentoring() {
		nextStarted(open(WelcomeActivity.class, new Intent()));
		NewHomeActivity home = open(NewHomeActivity.class, enterApp("zhangsan", "123456"));
		home.findViewById(R.id.bottom_bar_mentoring_text).performClick();
		return home;
	}

	/** The question list the home screen shows, once it shows one other than the given one. */
	static ListView list(NewHomeActivity home, ListView before) {
		View container = home.findViewById(R.id.home_fragment_contrainer);
		waitUntil("the question list", () -> container.findViewById(R.id.simple_list) != null && container.findViewById(R.id.simple_list) != before);
		return (ListView) container.findViewById(R.id.simple_list);
	}

	/** The titles of the rows the list shows, once it has some. */
	static List<String> titles(ListView list) {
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
		waitUntil("the last row", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps the top bar's button with this text. */
	static void tapTopButton(Activity activity, String text) {
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.top_bar_button_list);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (text.equals(((TextView) buttons.getChildAt(i)).getText().toString())) buttons.getChildAt(i).performClick();
		}
	}

	/** Opens zhangsan's question "一元二次方程怎么解" from "我的问题" and waits for its page. */
	static MentoringDetailActivity openQuestion(NewHomeActivity home, ListView mine) {
		assertEquals("一元二次方程怎么解", titles(mine).get(3));
		shadowOf(mine).performItemClick(3);
		MentoringDetailActivity detail = open(MentoringDetailActivity.class, nextStarted(home));
		WebView page = (WebView) detail.findViewById(R.id.mentoring_detail_web);
		waitUntil("the question page", () -> shadowOf(page).getLastLoadedUrl() != null);
		return detail;
	}

	static JSONObject question(String qid) throws JSONException {
		return store().find("questions", "qid", qid);
	}

	/** A PNG picture, as a camera or gallery gives. */
	static byte[] picture() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void studentListsPageAndReload() throws JSONException {
		NewHomeActivity home = openMentoring();
		ListView mine = list(home, null);
		assertEquals(Arrays.asList("不等式的解集", "圆的面积公式怎么推导", "英语阅读理解技巧", "一元二次方程怎么解"), titles(mine));
		View answered = mine.getChildAt(3);
		assertEquals("2026-12-01 09:30", text(answered, R.id.item_mentoring_list_date));
		assertEquals("2人已答", text(answered, R.id.item_mentoring_list_num));
		assertNotNull(((TextView) answered.findViewById(R.id.item_mentoring_list_title)).getCompoundDrawables()[0]);
		assertEquals("0人已答", text(mine.getChildAt(0), R.id.item_mentoring_list_num));
		assertNull(((TextView) mine.getChildAt(0).findViewById(R.id.item_mentoring_list_title)).getCompoundDrawables()[0]);
		// the four fit on the screen, so the next page is asked for at once: there is none
		waitForToast("没有更多");
		ShadowToast.reset();

		home.findViewById(R.id.page_simple_tab_title2).performClick();
		ListView all = list(home, mine);
		assertEquals("不等式的解集", titles(all).get(0));
		assertEquals("0人已答", text(all.getChildAt(0), R.id.item_mentoring_list_num));
		// when someone has answered meanwhile, tapping the tab that is showing reloads it
		synchronized (store()) {
			question("7008").getJSONArray("answers").put(new JSONObject(question("7007").getJSONArray("answers").get(0).toString()));
		}
		home.findViewById(R.id.page_simple_tab_title2).performClick();
		waitUntil("the list reloaded", () -> all.getChildCount() > 0 && "1人已答".equals(text(all.getChildAt(0), R.id.item_mentoring_list_num)));

		assertEquals(6, all.getAdapter().getCount()); // a page
		scrollToEnd(all);
		waitUntil("the next page", () -> all.getAdapter().getCount() == 8);
		scrollToEnd(all);
		waitForToast("没有更多");
	}
}
