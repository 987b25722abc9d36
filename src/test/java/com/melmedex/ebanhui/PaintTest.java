/*
 * Drives the drawing board through the app's own screens and checks what it shows, saves and
 * uploads. The board is reached either from a homework question, where the board posts the drawing
 * and the test reads the new answer image back from the server, or from the avatar dialog's draw
 * entry, where confirming writes a PNG to the path in the intent. The static helpers at the end
 * feed synthetic touch events straight to the board view and render it into a bitmap, so every
 * check is a pixel read from `frame`. Only the examanswers table is declared changed.
 */
package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.melmedex.ebanhui.activity.HomeworkDetailActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.PaintActivity;
import com.melmedex.ebanhui.util.SettingHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.melmedex.ebanhui.HomeworkTest.answerImage;
import static com.melmedex.ebanhui.HomeworkTest.command;
import static com.melmedex.ebanhui.HomeworkTest.ebhp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawing board: drawn homework answers, and the board as a picture source. Graphics are
 * native (robolectric.properties), so that what is drawn can be seen; Robolectric draws no frame
 * by itself, so the test draws one where the screen would.
 */
public class PaintTest extends JobTest {

	/**
	 * Uploads from the board write answer rows, so examanswers is the table handed back to
	 * `JobTest` to restore.
	 */
	@Override
	protected String[] changedTables() {
		return new String[] {"examanswers"};
	}

	@Test
	public void drawnAnswersAreUploadedOverTheQuestion() throws IOException {
		HomeworkDetailActivity detail = HomeworkTest.openHomework(HomeworkTest.launch("zhangsan", "123456"), "第五周数学作业");
		WebView web = (WebView) detail.findViewById(R.id.homework_detail_web);
		String page = shadowOf(web).getLastLoadedUrl();
		String html = fetch(page, null);
		for (String qid : new String[] {"6012", "6013"}) {
			// The answer image URL before drawing, kept so the upload can be shown to have
			// replaced it.
			String before = answerImage(page, qid);
			String kind = qid.equals("6012") ? "jpeg" : "docx";
			// Feeds the page's own bridge call, built from its HTML, with the subjective payload
			// for this kind of question.
			command(web, ebhp(html, "subjective\",\"url\":\"" + kind));
			Intent intent = nextStarted(detail);
			// The board is expected to get the question address with its qid and the session key
			// from `SettingHelper`.
			String url = "https://i.school.example/exam/subjective?qid=" + qid + "&k=" + SettingHelper.getK(detail);
			assertEquals(kind, intent.getStringExtra("type"));
			assertEquals(url, intent.getStringExtra("url"));
			// A phone draws the board as soon as it shows, before the question image is even fetched;
			// that first draw sizes the canvas the pen task draws on (an image landing first sizes it
			// to the image alone; points taken with no canvas are dropped). Robolectric draws no
			// frame, so the test draws it while the server holds the image back.
			PaintActivity paint;
			View board;
			// Holding the store's lock across opening and the first `frame` keeps the image from
			// being served until the canvas is sized; it is released at the end of the block.
			synchronized (store()) {
				paint = open(PaintActivity.class, intent);
				board = paint.findViewById(R.id.paint_view);
				frame(board);
			}
			WebView question = (WebView) paint.findViewById(R.id.paint_web);
			int questionColor = 0;
			// For a picture question the WebView is hidden and the question shows on the board
			// itself, so pixel (5, 5) must turn into the served image's pixel there.
			if (kind.equals("jpeg")) {
				assertEquals(View.GONE, question.getVisibility());
				byte[] image = fetchBytes(url, null);
				questionColor = BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(5, 5);
				int expected = questionColor;
				waitUntil("the question on the board", () -> frame(board).getPixel(5, 5) == expected);
			} else {
				// A document question is loaded in the WebView with `&c=8` added to the same
				// address.
				assertEquals(url + "&c=8", shadowOf(question).getLastLoadedUrl());
				assertTrue(fetch(url + "&c=8", null).contains("写出解题过程"));
			}
			// Draws from x 100 to 200 at y 150, so (150, 150) lies on the ink; `paint_color41` is
			// the pen colour the board starts with.
			stroke(board, 100, 200, 150);
			// Clears toasts from the first pass so the wait below can only be met by this upload's
			// toast.
			ShadowToast.reset();
			paint.findViewById(R.id.paint_confirm).performClick();
			waitForToast("上传成功");
			assertTrue(paint.isFinishing());

			String answer = answerImage(page, qid);
			assertNotEquals(before, answer);
			byte[] data = fetchBytes(answer, null);
			Bitmap uploaded = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (kind.equals("jpeg")) {
				// The uploaded picture keeps the question at (5, 5) and the ink at (150, 150), so
				// the drawing is composed over the question image.
				assertEquals(questionColor, uploaded.getPixel(5, 5));
				assertEquals(paint.getColor(R.color.paint_color41), uploaded.getPixel(150, 150));
			} else {
				// A document question has no image under the drawing, so only the centre pixel is
				// checked for ink.
				assertEquals(paint.getColor(R.color.paint_color41), uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2));
			}
		}
	}

	@Test
	public void failedOrRefusedUploadsAreToldAndConfirmedAgain() throws Exception {
		HomeworkDetailActivity detail = HomeworkTest.openHomework(HomeworkTest.launch("zhangsan", "123456"), "第五周数学作业");
		WebView web = (WebView) detail.findViewById(R.id.homework_detail_web);
		command(web, ebhp(fetch(shadowOf(web).getLastLoadedUrl(), null), "subjective\",\"url\":\"docx"));
		Intent intent = nextStarted(detail);
		// a reply other than 200 (a question the server does not have)
		PaintActivity paint = open(PaintActivity.class, new Intent(intent).putExtra("url", intent.getStringExtra("url").replace("qid=6013", "qid=6099")));
		frame(paint.findViewById(R.id.paint_view));
		paint.findViewById(R.id.paint_confirm).performClick();
		waitForToast("上传失败，请重新上传");
		// Closes this board so the next one opens fresh on the real question.
		paint.findViewById(R.id.paint_close).performClick();

		// refused ("0") while the homework counts as handed in; handed back, the board draws and uploads again
		JSONObject answer = null;
		// Finds the answer row of exam 601 for user 1; the loop keeps the last match, and the row
		// is changed in place below.
		for (int i = 0; i < store().table("examanswers").length(); i++) {
			JSONObject row = store().table("examanswers").getJSONObject(i);
			if (row.getString("eid").equals("601") && row.getString("uid").equals("1")) answer = row;
		}
		// With state "done" the server refuses the upload, so the confirm shows the failure toast
		// and the board stays open.
		answer.put("state", "done");
		paint = open(PaintActivity.class, intent);
		View board = paint.findViewById(R.id.paint_view);
		frame(board);
		paint.findViewById(R.id.paint_confirm).performClick();
		waitForToast("上传失败，请重新上传");
		// Clearing the state hands the homework back; the stroke after it makes the next confirm
		// go through and finish the board.
		answer.put("state", "");
		stroke(board, 100, 200, 150);
		paint.findViewById(R.id.paint_confirm).performClick();
		waitForToast("上传成功");
		assertTrue(paint.isFinishing());
	}

	@Test
	public void boardToolsDrawAndConfirmWritesThePng() throws IOException {
		NewHomeActivity home = HomeworkTest.launch("zhangsan", "123456");
		home.findViewById(R.id.user_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_draw).performClick();
		Intent intent = nextStarted(home);
		assertEquals("ask", intent.getStringExtra("type"));
		PaintActivity paint = open(PaintActivity.class, intent);
		View board = paint.findViewById(R.id.paint_view);
		frame(board);
		int selected = paint.getColor(R.color.paint_tool_selected);
		assertEquals(selected, background(paint, R.id.paint_pan));
		paint.findViewById(R.id.paint_eraser).performClick();
		assertEquals(selected, background(paint, R.id.paint_eraser));
		assertNotEquals(selected, background(paint, R.id.paint_pan));
		paint.findViewById(R.id.paint_hand).performClick();
		assertEquals(selected, background(paint, R.id.paint_hand));
		assertNotEquals(selected, background(paint, R.id.paint_eraser));

		// Colour button i sets `paint_color(i + 1)`, so after the loop the current colour is
		// `paint_color48`, which the shapes and stroke below are checked against.
		for (int i = 0; i < 48; i++) {
			paint.findViewById(R.id.paint_color).performClick();
			assertEquals(View.VISIBLE, paint.findViewById(R.id.paint_box_color).getVisibility());
			paint.findViewById(paint.getResources().getIdentifier("paint_box_color" + i, "id", paint.getPackageName())).performClick();
			assertEquals(View.GONE, paint.findViewById(R.id.paint_box_color).getVisibility());
			int color = paint.getColor(paint.getResources().getIdentifier("paint_color" + (i + 1), "color", paint.getPackageName()));
			assertEquals(color, background(paint, R.id.paint_color));
		}
		paint.findViewById(R.id.paint_diagram).performClick();
		assertEquals(View.VISIBLE, paint.findViewById(R.id.paint_box_tool).getVisibility());
		paint.findViewById(R.id.paint_box_tool_rect_fill).performClick();
		// A filled rectangle from (20, 20) to (120, 80); (70, 50) lies inside it.
		drag(board, 20, 20, 120, 80);
		assertEquals(paint.getColor(R.color.paint_color48), frame(board).getPixel(70, 50));
		paint.findViewById(R.id.paint_eraser).performClick();
		// Erasing the box (60, 40)–(80, 60) whitens (70, 50) but leaves (30, 30) filled.
		drag(board, 60, 40, 80, 60);
		assertEquals(Color.WHITE, frame(board).getPixel(70, 50));
		assertEquals(paint.getColor(R.color.paint_color48), frame(board).getPixel(30, 30));
		paint.findViewById(R.id.paint_clear).performClick();
		assertEquals(Color.WHITE, frame(board).getPixel(30, 30));

		paint.findViewById(R.id.paint_size).performClick();
		paint.findViewById(R.id.paint_box_size_px20).performClick();
		// after a shape, 手绘 in the shapes box takes the pen again
		paint.findViewById(R.id.paint_diagram).performClick();
		paint.findViewById(R.id.paint_box_tool_draw).performClick();
		assertEquals(selected, background(paint, R.id.paint_pan));
		stroke(board, 200, 280, 300);

		// The board starts at its smallest page count, so removing is refused at once; four adds
		// are taken without a toast, and the fifth is refused.
		paint.findViewById(R.id.paint_remove).performClick();
		waitForToast("不能再小了");
		for (int i = 0; i < 4; i++) paint.findViewById(R.id.paint_add).performClick();
		// The latest toast is still the one from the remove, which shows that the four adds raised
		// none.
		assertEquals("不能再小了", ShadowToast.getTextOfLatestToast());
		paint.findViewById(R.id.paint_add).performClick();
		waitForToast("不能再大了");

		paint.findViewById(R.id.paint_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
		assertTrue(paint.isFinishing());
		// The board writes to the file named in the intent; bytes 1 to 3 of a PNG signature read
		// "PNG".
		byte[] png = Files.readAllBytes(Paths.get(intent.getStringExtra("image_file_path")));
		assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
		// the drawing cut to the 20 px stroke (x 190..285, y 290..310) and 10 pixels around it
		Bitmap drawing = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The message shows the actual size if the crop bounds are missed.
		assertTrue(drawing.getWidth() + "x" + drawing.getHeight(), drawing.getWidth() < 130 && drawing.getHeight() > 35 && drawing.getHeight() < 50);
		// The middle of the cropped drawing falls on the stroke, drawn in the last colour picked.
		assertEquals(paint.getColor(R.color.paint_color48), drawing.getPixel(drawing.getWidth() / 2, drawing.getHeight() / 2));

		home.findViewById(R.id.user_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_draw).performClick();
		// A second board closed without confirming returns `RESULT_CANCELED`.
		PaintActivity again = open(PaintActivity.class, nextStarted(home));
		again.findViewById(R.id.paint_close).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertTrue(again.isFinishing());
	}

	@Test
	public void theEraserClearsOnlyTheBoxDraggedOver() {
		NewHomeActivity home = HomeworkTest.launch("zhangsan", "123456");
		home.findViewById(R.id.user_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_draw).performClick();
		PaintActivity paint = open(PaintActivity.class, nextStarted(home));
		View board = paint.findViewById(R.id.paint_view);
		frame(board);
		int ink = paint.getColor(R.color.paint_color41);
		// two pages more, then back up 450 px, a box drawn there, one page less: the box shows at y 70..250
		paint.findViewById(R.id.paint_add).performClick();
		paint.findViewById(R.id.paint_add).performClick();
		// The hand tool scrolls the view: the drag from y 10 to y 460 moves it by 450 px.
		paint.findViewById(R.id.paint_hand).performClick();
		drag(board, 200, 10, 200, 460);
		paint.findViewById(R.id.paint_diagram).performClick();
		paint.findViewById(R.id.paint_box_tool_rect_fill).performClick();
		drag(board, 20, 20, 120, 200);
		paint.findViewById(R.id.paint_remove).performClick();
		// Confirms the box now shows at y 150 before erasing.
		assertEquals(ink, frame(board).getPixel(70, 150));
		paint.findViewById(R.id.paint_eraser).performClick();
		// a tap erases nothing; a drag that leaves the board at its top left corner erases up to the edge
		touch(board, MotionEvent.ACTION_DOWN, 10, 10);
		touch(board, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(ink, frame(board).getPixel(70, 150));
		// The drag runs from (100, 160) to past (0, 0), so it erases x 0..100 and y 0..160: (70,
		// 150) is inside, while (110, 200) is outside and keeps the ink.
		drag(board, 100, 160, -10, -10);
		assertEquals(Color.WHITE, frame(board).getPixel(70, 150));
		assertEquals(ink, frame(board).getPixel(110, 200));
	}

	@Test
	public void theBoardStillShowsAfterTheServerRefusesTheDrawing() throws IOException {
		HomeworkDetailActivity detail = HomeworkTest.openHomework(HomeworkTest.launch("zhangsan", "123456"), "第五周数学作业");
		WebView web = (WebView) detail.findViewById(R.id.homework_detail_web);
		String page = shadowOf(web).getLastLoadedUrl();
		command(web, ebhp(fetch(page, null), "subjective\",\"url\":\"docx"));
		PaintActivity paint = open(PaintActivity.class, nextStarted(detail));
		View board = paint.findViewById(R.id.paint_view);
		frame(board);
		// the homework is handed in meanwhile, so the server answers 0
		fetch(HomeworkTest.formAction(page), "flag=1&q6011=3");
		paint.findViewById(R.id.paint_confirm).performClick();
		waitForToast("上传失败，请重新上传");
		// `frame` starts from a transparent bitmap, so white at (150, 150) shows that the board
		// still draws itself.
		assertEquals(Color.WHITE, frame(board).getPixel(150, 150));
	}

	/** What the screen shows of the board. */
	static Bitmap frame(View board) {
		// Sized from the laid-out view; `createBitmap` throws if the board has no width or height
		// yet, which is why each test calls `frame` right after opening.
		Bitmap frame = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(frame));
		return frame;
	}

	/**
	 * Gives 0 for a background that is not a plain colour, including no background at all.
	 */
	static int background(Activity activity, int id) {
		android.graphics.drawable.Drawable background = activity.findViewById(id).getBackground();
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
	}

	static void touch(View board, int action, float x, float y) {
		// Down and event times of 0 with no meta state; the event goes straight to the view's
		// dispatch, not through a window.
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Only one move, straight to the end point, so the board sees just the two corners; this is
	 * enough for shapes, eraser boxes and hand scrolls.
	 */
	static void drag(View board, float x1, float y1, float x2, float y2) {
		touch(board, MotionEvent.ACTION_DOWN, x1, y1);
		touch(board, MotionEvent.ACTION_MOVE, x2, y2);
		touch(board, MotionEvent.ACTION_UP, x2, y2);
	}

	/** A pen stroke along y from x1 to x2; waits until the board shows it. */
	static void stroke(View board, float x1, float x2, float y) {
		touch(board, MotionEvent.ACTION_DOWN, x1, y);
		for (float x = x1 + 10; x <= x2; x += 10) touch(board, MotionEvent.ACTION_MOVE, x, y);
		touch(board, MotionEvent.ACTION_UP, x2, y);
		waitUntil("the stroke", () -> frame(board).getPixel((int) x2 - 10, (int) y) != Color.WHITE);
	}
}
