/*
 * Drives the interactive classroom: an exercise list, its picture on the drawing board, and an
 * uploaded answer. The tests compare pixels of served pictures and read the exerciseAnswers table
 * in the store.
 */
package com.melmedex.ebanhui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.HudongActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.PaintActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The interactive classroom: an exercise drawn on the board and its answer uploaded, against the stand-in server. */
public class HudongTest extends JobTest {

	/** Logs in and opens 互动课堂 from the user centre. */
	private static HudongActivity hudong() {
		NewHomeActivity home = open(NewHomeActivity.class, enterApp("zhangsan", "123456"));
		home.findViewById(R.id.user_hudong).performClick();
		return open(HudongActivity.class, nextStarted(home));
	}

	@Test
	public void exerciseIsAnsweredOnTheDrawingBoard() throws Exception {
		HudongActivity hudong = hudong();
		ListView list = (ListView) hudong.findViewById(R.id.hudong_list);
		// populateItems on the next line needs the adapter's two rows before it can lay them out
		// as children.
		waitUntil("the exercises", () -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("画出y=x²的图像", ((TextView) row.findViewById(R.id.item_hudong_list_title)).getText().toString());
		assertEquals("发布时间：2024-03-05 09:30 发布人：王老师", ((TextView) row.findViewById(R.id.item_hudong_list_other)).getText().toString());
		assertEquals(R.drawable.hudong_false, icon(list, 0));
		assertEquals(R.drawable.hudong_false, icon(list, 1));

		shadowOf(list).performItemClick(0);
		Intent paint = nextStarted(hudong);
		assertEquals("http://i.school.example/img/exercise-801.png", paint.getStringExtra("url"));
		PaintActivity board = open(PaintActivity.class, paint);
		int picture = picture(paint.getStringExtra("url"));
		View paintView = board.findViewById(R.id.paint_view);
		// The board is drawn into a 10×10 bitmap until its pixel (5, 5) matches the colour at the
		// centre of the exercise picture.
		waitUntil("the exercise's picture on the board", () -> {
			Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			paintView.draw(new Canvas(shown));
			return shown.getPixel(5, 5) == picture;
		});
		board.findViewById(R.id.paint_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());

		// confirm uploads the drawing; the list comes again with the exercise answered
		shadowOf(hudong).receiveResult(paint, Activity.RESULT_OK, new Intent());
		waitForToast("上传成功");
		waitUntil("the answered exercise", () -> list.getAdapter().getCount() == 2 && icon(list, 0) == R.drawable.hudong_true);
		assertEquals(R.drawable.hudong_false, icon(list, 1));
		String answer = null;
		JSONArray answers = store().table("exerciseAnswers");
		// All answer rows are scanned; if more than one matches exercise 801 and uid 1, the last
		// one wins.
		for (int i = 0; i < answers.length(); i++) {
			JSONObject a = answers.optJSONObject(i);
			if (a.optString("icid").equals("801") && a.optString("uid").equals("1")) answer = a.optString("img");
		}
		assertEquals(picture, picture(answer));

		// the answered exercise opens the board with the answer
		shadowOf(list).performItemClick(0);
		// Once answered, the row opens the board with the answer's URL instead of the exercise's.
		assertEquals(answer, nextStarted(hudong).getStringExtra("url"));
	}

	@Override
	protected String[] changedTables() {
		return new String[] {"exerciseAnswers"};
	}

	@Test
	public void listShowsNoOldRowsWhileItComesAgainAfterAnAnswer() throws Exception {
		HudongActivity hudong = hudong();
		ListView list = (ListView) hudong.findViewById(R.id.hudong_list);
		waitUntil("the exercises", () -> list.getChildCount() == 2);
		shadowOf(list).performItemClick(1);
		Intent paint = nextStarted(hudong);
		// The drawing is written to the path the board was given, as confirming the board would
		// leave it.
		Files.write(Paths.get(paint.getStringExtra("image_file_path")), fetchBytes(stub.Store.image("drawing"), null));
		int answers = store().table("exerciseAnswers").length();
		shadowOf(hudong).receiveResult(paint, Activity.RESULT_OK, new Intent());
		// Polls every 10 ms for up to 20 s, under the store's lock, until the answer row has been
		// added.
		for (long deadline = System.currentTimeMillis() + 20000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
			synchronized (store()) {
				if (store().table("exerciseAnswers").length() > answers) break;
			}
		}

		// the server answers the list again slowly: meanwhile the exercises are not shown
		synchronized (store()) {
			waitForToast("上传成功");
			waitUntil("the old rows gone", () -> list.getChildCount() == 0);
		}
		waitUntil("the exercises again", () -> list.getChildCount() == 2 && icon(list, 1) == R.drawable.hudong_true);
	}

	/** The colour of the middle of a served picture. */
	private static int picture(String url) throws Exception {
		byte[] data = fetchBytes(url, null);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int icon(ListView list, int position) {
		// A fresh row, built by passing null as the recycled view, shows the adapter's current
		// data even for positions not laid out.
		View row = list.getAdapter().getView(position, null, list);
		return shadowOf(((ImageView) row.findViewById(R.id.item_hudong_list_icon)).getDrawable()).getCreatedFromResId();
	}
}
