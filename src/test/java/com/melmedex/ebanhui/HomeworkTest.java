package com.melmedex.ebanhui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.HomeworkDetailActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.util.SettingHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The homework lists, doing a homework on its page, and answering with a photo, against the
 * stand-in server. Robolectric's WebView runs no page: the test reads the page the screen loaded
 * and does what its links and its uploadAnswerData(flag) would do.
 */
public class HomeworkTest extends JobTest {

	@Test
	public void listsPageThroughEachTypeAndShowTheEmptyView() {
		NewHomeActivity home = launch("zhangsan", "123456");
		home.findViewById(R.id.bottom_bar_homework_text).performClick();
		ListView list = rows(home, "第五周数学作业");
		// The first page holds three rows.
		assertEquals(3, list.getChildCount());
		assertEquals("发布：2026-03-23 赵老师，总分：100", text(list.getChildAt(1), R.id.item_homework_list_detail1));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_homework_list_detail2).getVisibility());

		// An idle scroll state asks for the next page; the fourth row appears once it arrives.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil("the next page", () -> list.getChildCount() == 4);
		assertEquals("第二周数学作业", text(list.getChildAt(3), R.id.item_homework_list_title));
		// A second request finds nothing more: a toast shows and the count stays at 4.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForToast("没有更多");
		assertEquals(4, list.getCount());

		home.findViewById(R.id.page_simple_tab_title2).performClick();
		View done = rows(home, "第一周数学作业").getChildAt(0);
		assertEquals("提交：2026-03-03 19:40，用时：25分钟，得分：100", text(done, R.id.item_homework_list_detail2));

		home.findViewById(R.id.page_simple_tab_title3).performClick();
		waitUntil("the empty view", () -> home.findViewById(R.id.simple_list_empty).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) home.findViewById(R.id.simple_list)).getCount());
	}

	@Test
	public void draftThenSubmitMovesTheHomeworkToDone() throws IOException {
		NewHomeActivity home = launch("lisi", "654321");
		HomeworkDetailActivity detail = openHomework(home, "第五周数学作业");
		assertEquals("第五周数学作业", text(detail.findViewById(R.id.top_bar), R.id.top_bar_title));
		WebView web = (WebView) detail.findViewById(R.id.homework_detail_web);
		String page = shadowOf(web).getLastLoadedUrl();
		// Opening from the to-do list uses flag=1 for homework 601.
		assertEquals("https://www.portal.example/sitecp.html?action=ctlogin&type=mexam&flag=1&eid=601&rid=1001&k="
				+ SettingHelper.getK(detail), page);
		String form = formAction(page);

		// The draft button only runs uploadAnswerData(0) in the page. The test then posts what
		// that function would, flag=0 with q6011=3, and feeds the urlredirect link from the reply
		// back to the screen.
		button(detail, "存为草稿").performClick();
		assertEquals("javascript: uploadAnswerData(0)", shadowOf(web).getLastLoadedUrl());
		command(web, ebhp(fetch(form, "flag=0&q6011=3"), "urlredirect"));
		waitForToast("提交成功");
		// After a draft, the same page is loaded again and the submit button stays visible.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, button(detail, "交作业").getVisibility());
		assertTrue(fetch(page, null).contains("name=\"q6011\" value=\"3\""));

		// Clears the earlier 提交成功 toast, so the next wait can only be met by the submit's toast.
		ShadowToast.reset();
		button(detail, "交作业").performClick();
		assertEquals("javascript: uploadAnswerData(1)", shadowOf(web).getLastLoadedUrl());
		command(web, ebhp(fetch(form, "flag=1&q6011=3"), "urlredirect"));
		waitForToast("提交成功");
		// After a submit the screen switches to the read-only view, which differs from the page
		// only in flag=2.
		String view = page.replace("flag=1", "flag=2");
		assertEquals(view, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, button(detail, "交作业").getVisibility());
		assertEquals(View.GONE, button(detail, "存为草稿").getVisibility());

		// the same form again (a stale page): the server refuses, the screen stays
		command(web, ebhp(fetch(form, "flag=1&q6011=4"), "urlredirect"));
		waitForToast("提交失败");
		assertEquals(view, shadowOf(web).getLastLoadedUrl());

		detail.findViewById(R.id.top_bar_return).performClick();
		assertTrue(detail.isFinishing());
		// Robolectric does not deliver the result to the home screen, so it is handed over by
		// hand.
		shadowOf(home).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
		// The to-do list reloads; its first row is now the next homework.
		rows(home, "第四周英语作业");
		home.findViewById(R.id.page_simple_tab_title2).performClick();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String submitted = text(rows(home, "第五周数学作业").getChildAt(0), R.id.item_homework_list_detail2);
		// The done row's text carries today's date with any hh:mm time, 1 minute spent and a score
		// of 40.
		assertTrue(submitted, submitted.matches("提交：" + today + " \\d\\d:\\d\\d，用时：1分钟，得分：40"));
	}

	@Test
	public void photoAnswerIsUploadedAndShownOnThePage() throws IOException {
		HomeworkDetailActivity detail = openHomework(launch("zhangsan", "123456"), "第五周数学作业");
		WebView web = (WebView) detail.findViewById(R.id.homework_detail_web);
		String page = shadowOf(web).getLastLoadedUrl();
		// "null" while question 6012 has no picture yet.
		String before = answerImage(page, "6012");

		// The upanswer link opens the picker dialog used by pickPhoto.
		command(web, ebhp(fetch(page, null), "upanswer"));
		assertEquals(Intent.ACTION_GET_CONTENT, pickPhoto(detail).intent.getAction());
		// The preview dialog must show the chosen picture before confirm uploads it.
		Dialog preview = ShadowDialog.getLatestDialog();
		assertNotNull(((ImageView) preview.findViewById(R.id.preview)).getDrawable());
		preview.findViewById(R.id.confirm).performClick();
		waitForToast("上传成功");

		String image = answerImage(page, "6012");
		assertNotEquals(before, image);
		// The new image URL must serve bytes that decode as a bitmap.
		byte[] data = fetchBytes(image, null);
		assertNotNull(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	/** Chooses 本地 in the picker and hands the screen a picture from the gallery: gives the request it answered. */
	private static ShadowActivity.IntentForResult pickPhoto(HomeworkDetailActivity detail) throws IOException {
		ShadowDialog.getLatestDialog().findViewById(R.id.local).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		// A 200×100 PNG written to the cache directory is what the gallery would return.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (OutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		return pick;
	}

	/** The page's script calls the screen's bridge on the web view's own thread, as on a phone. */
	@Test
	public void pageScriptAsksBeforeSubmittingAndUploadsAPhotoAnswer() throws Exception {
		HomeworkDetailActivity detail = openHomework(launch("zhangsan", "123456"), "第五周数学作业");
		WebView web = (WebView) detail.findViewById(R.id.homework_detail_web);
		String page = shadowOf(web).getLastLoadedUrl();
		String before = answerImage(page, "6012");
		// The screen registers its bridge under the name EbhPayer.
		Object bridge = shadowOf(web).getJavascriptInterface("EbhPayer");

		// A check result of "true" makes the screen ask for confirmation before it submits.
		fromScript(bridge, "getCheckResult", "true");
		waitUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("你已完成作业，是否确认提交", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the submit", () -> "javascript: uploadAnswerData(1)".equals(shadowOf(web).getLastLoadedUrl()));

		String upload = new JSONObject(ebhp(fetch(page, null), "upanswer").substring(7)).getString("url");
		// The bridge's homework method is given "upan" followed by the upload URL from its first
		// colon on.
		fromScript(bridge, "homework", "upan" + upload.substring(upload.indexOf(":")));
		// The picker is a new dialog, different from the confirmation that is still the latest
		// until then.
		waitUntil("the picker", () -> ShadowDialog.getLatestDialog() != ask);
		pickPhoto(detail);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		waitForToast("上传成功");
		assertNotEquals(before, answerImage(page, "6012"));
	}

	/** Calls a bridge method on a thread of its own, as the web view does, and fails on what it throws. */
	static void fromScript(Object bridge, String method, String argument) throws Exception {
		Method m = bridge.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		Throwable[] thrown = new Throwable[1];
		// Method.invoke wraps anything the bridge throws in an InvocationTargetException. That
		// exception is kept and rethrown on the test thread after the join, so failures on the
		// bridge thread fail the test.
		Thread thread = new Thread(() -> {
			try {
				m.invoke(bridge, argument);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		thread.start();
		thread.join();
		if (thrown[0] != null) throw new AssertionError(thrown[0]);
	}

	@Test
	public void failedPageIsAskedAgain() {
		NewHomeActivity home = launch("zhangsan", "123456");
		home.findViewById(R.id.bottom_bar_homework_text).performClick();
		ListView list = rows(home, "第五周数学作业");
		// network() is given null to cut the connection and returns the previous state, which is
		// restored below.
		NetworkInfo on = network(home, null);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForToast("网络异常，请检查");
		network(home, on);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After the failure the same page is asked again and brings the same fourth row.
		waitUntil("the next page", () -> list.getChildCount() == 4);
		assertEquals("第二周数学作业", text(list.getChildAt(3), R.id.item_homework_list_title));
	}

	/** Starts the app from its launcher, logs in and gives the home screen. */
	static NewHomeActivity launch(String user, String password) {
		return open(NewHomeActivity.class, enterApp(user, password));
	}

	/** Home → "我的作业" → the first row, which must be this homework: gives its screen. */
	static HomeworkDetailActivity openHomework(NewHomeActivity home, String title) {
		home.findViewById(R.id.bottom_bar_homework_text).performClick();
		shadowOf(rows(home, title)).performItemClick(0);
		return open(HomeworkDetailActivity.class, shadowOf(home).getNextStartedActivity());
	}

	/** The homework list once its first row shows this title. */
	static ListView rows(Activity home, String first) {
		waitUntil("the row " + first, () -> {
			// The list is looked up again on each poll, since it may not exist yet when the wait
			// begins.
			ListView list = (ListView) home.findViewById(R.id.simple_list);
			return list != null && list.getChildCount() > 0 && first.equals(text(list.getChildAt(0), R.id.item_homework_list_title));
		});
		return (ListView) home.findViewById(R.id.simple_list);
	}

	/**
	 * Finds a top-bar button by its label, so the check holds whatever order the buttons are in.
	 */
	static TextView button(HomeworkDetailActivity detail, String text) {
		ViewGroup buttons = (ViewGroup) detail.findViewById(R.id.top_bar_button_list);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((TextView) buttons.getChildAt(i)).getText().toString().equals(text)) return (TextView) buttons.getChildAt(i);
		}
		throw new AssertionError("no button " + text);
	}

	/** Lets the screen's WebViewClient handle a link of its page. */
	static void command(WebView web, String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** The first ebhp link of a page whose JSON starts with this method. */
	static String ebhp(String html, String method) {
		Matcher m = Pattern.compile("ebhp://\\{\"method\":\"" + method + "[^']*").matcher(html);
		assertTrue("no " + method + " in " + html, m.find());
		return m.group();
	}

	/** Where the page's uploadAnswerData(flag) posts its form. */
	static String formAction(String page) throws IOException {
		Matcher m = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(fetch(page, null));
		assertTrue(m.find());
		// The action may be relative, so it is resolved against the page URL.
		return new URL(new URL(page), m.group(1)).toString();
	}

	/** The URL of the answer picture the page shows under a question ("null" for none). */
	static String answerImage(String page, String qid) throws IOException {
		// The picture group is optional. For a question without a picture, group 2 is null and
		// String.valueOf turns it into "null".
		Matcher m = Pattern.compile("qid=" + qid + "&[^<]*>上传图片</a>(<br><img src=\"([^\"]+))?").matcher(fetch(page, null));
		assertTrue(m.find());
		return String.valueOf(m.group(2));
	}
}
