/*
 * Checks the student home, the user centre, the avatar and the profile by driving the screens
 * after `home()` has logged in and let the start-up requests end. Results are read in three
 * places: the views, the values kept by `SettingHelper`, and rows or files in the server's store.
 * The avatar flows chain activity results: the gallery or drawing board feeds the crop editor, and
 * the editor's result refreshes the avatar. The `pick`, `uploadFace` and `edit` helpers wrap those
 * multi-step flows. The users table is restored after each test through `changedTables`.
 */
package com.melmedex.ebanhui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.CommentListActivity;
import com.melmedex.ebanhui.activity.FaceImageEditActivity;
import com.melmedex.ebanhui.activity.HudongActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.NoticeListActivity;
import com.melmedex.ebanhui.activity.PaintActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;
import com.melmedex.ebanhui.activity.SettingActivity;
import com.melmedex.ebanhui.activity.UserBaseInfoActivity;
import com.melmedex.ebanhui.activity.WebActivity;
import com.melmedex.ebanhui.fragment.HomeworkFragment;
import com.melmedex.ebanhui.fragment.MentoringFragment;
import com.melmedex.ebanhui.fragment.NewCourseListFragment;
import com.melmedex.ebanhui.fragment.UserCenterFragment;
import com.melmedex.ebanhui.util.SettingHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student home, the user centre, the avatar and the profile, against the stand-in server. */
public class ProfileTest extends ProfileJobTest {

	@Test
	public void homeSwitchesTabsAndAsksBeforeLeaving() {
		NewHomeActivity home = home("zhangsan", "123456");
		assertEquals("个人中心", text(home, R.id.top_bar_title));

		int[] tabs = {R.id.bottom_bar_learning_text, R.id.bottom_bar_homework_text, R.id.bottom_bar_mentoring_text};
		String[] titles = {"学习课程", "我的作业", "互动答疑"};
		Class<?>[] pages = {NewCourseListFragment.class, HomeworkFragment.class, MentoringFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			Class<?> page = pages[i];
			// The fragment change is polled rather than read at once, because it may land after
			// the click returns.
			waitUntil("the page " + titles[i], () -> page.isInstance(home.getFragmentManager().findFragmentById(R.id.home_fragment_contrainer)));
			assertEquals(titles[i], text(home, R.id.top_bar_title));
		}

		back(home);
		waitUntil("the user centre", () -> home.getFragmentManager().findFragmentById(R.id.home_fragment_contrainer) instanceof UserCenterFragment);
		assertEquals("个人中心", text(home, R.id.top_bar_title));
		assertEquals(home.getResources().getColor(R.color.bottom_bar_item_selected),
				((TextView) home.findViewById(R.id.bottom_bar_user_center_text)).getCurrentTextColor());

		back(home);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs pending main-looper work so the dismissal from the negative button has happened
		// before the dialog and activity are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void userCentreShowsTheUserAndOpensItsEntries() throws Exception {
		NewHomeActivity home = home("zhangsan", "123456");
		ImageView icon = (ImageView) home.findViewById(R.id.user_icon);
		// The avatar wait ends when the icon's pixel equals the one computed from the face URL
		// stored in `SettingHelper`.
		int face = servedPixel(SettingHelper.getFaceUrl(home));
		waitUntil("the avatar", () -> pixel(icon) == face);
		assertEquals("张三(小张)", text(home, R.id.user_name));
		assertEquals("高一(3)班", text(home, R.id.user_room_name));
		assertEquals("120", text(home, R.id.user_credit));

		// The entries and the screens they open are matched by index; `opened[2]` is the calendar,
		// whose URL carries room 1001 and the URL-encoded key.
		int[] entries = {R.id.user_notice, R.id.user_comment, R.id.user_table, R.id.user_hudong};
		Class<?>[] screens = {NoticeListActivity.class, CommentListActivity.class, WebActivity.class, HudongActivity.class};
		Intent[] opened = new Intent[entries.length];
		for (int i = 0; i < entries.length; i++) {
			home.findViewById(entries[i]).performClick();
			opened[i] = nextStarted(home);
			assertEquals(screens[i].getName(), screen(opened[i]));
		}
		assertEquals("https://wap.learning.example/app/calendar.html?rid=1001&k=" + URLEncoder.encode(SettingHelper.getK(home), "UTF-8"),
				opened[2].getStringExtra("url"));

		// one room: the room name opens nothing
		home.findViewById(R.id.user_room_name).performClick();
		assertNull(shadowOf(home).peekNextStartedActivity());
		home.findViewById(R.id.user_setting).performClick();
		assertEquals(SettingActivity.class.getName(), screen(shadowOf(home).getNextStartedActivity()));
		// Leaving for settings finishes the home.
		assertTrue(home.isFinishing());

		// lisi has more than one room, so the room name opens room selection, and no room id is
		// stored yet.
		NewHomeActivity lisi = home("lisi", "654321");
		lisi.findViewById(R.id.user_room_name).performClick();
		assertEquals(SelectRoomActivity.class.getName(), screen(shadowOf(lisi).getNextStartedActivity()));
		assertNull(SettingHelper.getRoomID(lisi));
	}

	@Test
	public void avatarChangesFromUserCentreAndProfile() throws Exception {
		byte[] photo = fetchBytes(stub.Store.image("photo"), null);

		// user centre, from the gallery
		NewHomeActivity home = home("zhangsan", "123456");
		home.findViewById(R.id.user_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_local).performClick();
		IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Serves the photo's bytes for the content URI that the gallery result hands back.
		shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
		shadowOf(home).receiveResult(gallery.intent, RESULT_OK, new Intent().setData(picked));
		// The gallery result makes the home start the crop editor for a result; that intent is
		// what `uploadFace` opens.
		IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
		String face = uploadFace(edit.intent, "http://i.school.example/img/face-zhangsan.png");
		shadowOf(home).receiveResult(edit.intent, RESULT_OK, null);
		ImageView icon = (ImageView) home.findViewById(R.id.user_icon);
		int shown = servedPixel(face);
		waitUntil("the new avatar", () -> pixel(icon) == shown);
		assertEquals(face, SettingHelper.getFaceUrl(home));

		// profile screen, from the drawing board (which writes the drawing to the file it is given)
		SettingActivity settings = settings(home);
		settings.findViewById(R.id.setting_update_info).performClick();
		UserBaseInfoActivity info = open(UserBaseInfoActivity.class, nextStarted(settings));
		ImageView userFace = (ImageView) info.findViewById(R.id.user_icon);
		waitUntil("the avatar", () -> pixel(userFace) == shown);
		info.findViewById(R.id.user_item_face).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_draw).performClick();
		// The board may be started after the click returns, so the wait runs until the pending
		// intent names `PaintActivity`.
		waitUntil("the drawing board", () -> shadowOf(info).peekNextStartedActivityForResult() != null
				&& screen(shadowOf(info).peekNextStartedActivityForResult().intent).equals(PaintActivity.class.getName()));
		IntentForResult board = shadowOf(info).getNextStartedActivityForResult();
		// The test writes a drawing to the path the board was given instead of running the board,
		// then returns OK.
		Files.write(Paths.get(board.intent.getStringExtra("image_file_path")), fetchBytes(stub.Store.image("drawing"), null));
		shadowOf(info).receiveResult(board.intent, RESULT_OK, new Intent());
		edit = shadowOf(info).getNextStartedActivityForResult();
		String second = uploadFace(edit.intent, face);
		shadowOf(info).receiveResult(edit.intent, RESULT_OK, null);
		int secondShown = servedPixel(second);
		// The two served avatars differ, so the wait that follows can only end on the second one.
		assertNotEquals(shown, secondShown);
		waitUntil("the new avatar", () -> pixel(userFace) == secondShown);
	}

	@Test
	public void avatarEditorClosesOnAnUnreadablePictureAndCropsAFrameDraggedPastItsCorner() throws Exception {
		NewHomeActivity home = home("zhangsan", "123456");
		FaceImageEditActivity editor = open(FaceImageEditActivity.class, pick(home, Uri.fromFile(new File("/gone/photo.jpg"))));
		waitForToast("图片打开失败");
		assertTrue(editor.isFinishing());

		Uri picked = Uri.parse("content://media/external/images/media/8");
		shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(fetchBytes(stub.Store.image("photo"), null)));
		editor = open(FaceImageEditActivity.class, pick(home, picked));
		View frame = editor.findViewById(R.id.image_edit_editer);
		waitUntil("the crop frame", () -> ((ImageView) frame).getDrawable() != null);
		// The frame's start and handle positions are read from the editor's fields, so the drag
		// begins on the handle wherever the layout put it.
		float x = ReflectionHelpers.getField(editor, "startX"), y = ReflectionHelpers.getField(editor, "startY");
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ReflectionHelpers.getField(editor, "dragX"), ReflectionHelpers.getField(editor, "dragY"), 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 20, y - 20, 0));
		editor.findViewById(R.id.image_edit_confirm).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.image_edit_result).getVisibility());
	}

	/** Picks a picture from the gallery for the avatar: gives the editor's intent. */
	private static Intent pick(NewHomeActivity home, Uri picture) {
		// Goes through the avatar dialog's gallery entry, answers the gallery with `picture`, and
		// returns the editor intent that follows.
		home.findViewById(R.id.user_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_select_local).performClick();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, RESULT_OK, new Intent().setData(picture));
		return shadowOf(home).getNextStartedActivityForResult().intent;
	}

	/** Crops and uploads the picture in the editor: gives the new avatar URL the server now holds. */
	private static String uploadFace(Intent intent, String oldFace) {
		// The first confirm shows the crop result and the second uploads it, as the single confirm
		// at the end of the editor test shows. The upload is then checked in the toast, the result
		// code, the users row, `SettingHelper` and the stored file.
		FaceImageEditActivity editor = open(FaceImageEditActivity.class, intent);
		waitUntil("the crop frame", () -> ((ImageView) editor.findViewById(R.id.image_edit_editer)).getDrawable() != null);
		editor.findViewById(R.id.image_edit_confirm).performClick();
		editor.findViewById(R.id.image_edit_confirm).performClick();
		waitUntil("the upload", editor::isFinishing);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertEquals(RESULT_OK, shadowOf(editor).getResultCode());
		String face = store().find("users", "user", "zhangsan").optString("face");
		assertNotEquals(oldFace, face);
		assertEquals(face, SettingHelper.getFaceUrl(editor));
		assertTrue(store().file(face).length > 0);
		return face;
	}

	@Test
	public void profileFieldsSaveAndRealNameLocksOnceSet() {
		// Edits all seven profile fields of lisi, checks them in the store, then checks that the
		// real name cannot be edited once it is set.
		SettingActivity settings = settings(home("lisi", "654321"));
		settings.findViewById(R.id.setting_update_info).performClick();
		UserBaseInfoActivity info = open(UserBaseInfoActivity.class, nextStarted(settings));
		waitUntil("the profile", () -> text(info, R.id.user_nickname).equals("李四"));
		assertEquals("1", text(info, R.id.user_sex));
		assertEquals("2009-8-12", text(info, R.id.user_birthday));
		assertEquals("lisi@mail.school.example", text(info, R.id.user_email));

		edit(info, R.id.user_item_nickname, R.id.dialog_user_basic_edit_edit, "小李", R.id.dialog_user_basic_edit_confirm, R.id.user_nickname);
		edit(info, R.id.user_item_sex, 0, null, R.id.dialog_user_basic_sex_male, R.id.user_sex);
		// `updateDate(2010, 0, 2)` is set inside `edit`; its month is counted from 0, so the
		// stored birthday becomes 2010-1-2.
		edit(info, R.id.user_item_birthday, 0, null, R.id.dialog_user_basic_birthday_confirm, R.id.user_birthday);
		edit(info, R.id.user_item_email, R.id.dialog_user_basic_edit_edit, "li@mail.example", R.id.dialog_user_basic_edit_confirm, R.id.user_email);
		edit(info, R.id.user_item_qq, R.id.dialog_user_basic_edit_edit, "30003", R.id.dialog_user_basic_edit_confirm, R.id.user_qq);
		edit(info, R.id.user_item_profile, R.id.dialog_user_basic_profile_edit, "天天向上", R.id.dialog_user_basic_profile_confirm, R.id.user_profile);
		edit(info, R.id.user_item_realname, R.id.dialog_user_basic_edit_edit, "李小四", R.id.dialog_user_basic_edit_confirm, R.id.user_realname);
		JSONObject user = store().find("users", "user", "lisi");
		// Sex changes from "1" to "0" through the male button.
		assertEquals("小李|0|2010-1-2|li@mail.example|30003|天天向上|李小四", String.join("|", user.optString("nickname"), user.optString("sex"),
				user.optString("birthday"), user.optString("email"), user.optString("qq"), user.optString("profile"), user.optString("realname")));
		assertEquals("2010-1-2", text(info, R.id.user_birthday));
		assertEquals("小李", SettingHelper.getNickname(info));

		// The real name is now set, so tapping it gives a toast and no dialog.
		info.findViewById(R.id.user_item_realname).performClick();
		assertEquals("该项不能被修改！", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Saves one field through its dialog and waits for "修改成功" and the value fetched again. */
	private static void edit(UserBaseInfoActivity info, int item, int edit, String value, int confirm, int field) {
		// Clears old toasts so the wait can only be met by this save.
		ShadowToast.reset();
		info.findViewById(item).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (value != null) {
			((EditText) dialog.findViewById(edit)).setText(value);
		} else if (item == R.id.user_item_birthday) {
			((DatePicker) dialog.findViewById(R.id.dialog_user_basic_birthday_datepicker)).updateDate(2010, 0, 2);
		}
		// The wait below needs the shown value to change; an edit that leaves a field as it was
		// would keep it from ending.
		String before = text(info, field);
		dialog.findViewById(confirm).performClick();
		assertFalse(dialog.isShowing());
		waitForToast("修改成功");
		waitUntil("the field fetched again", () -> !text(info, field).equals(before));
	}

	@Test
	public void avatarThatIsNoPictureShowsAMessage() throws Exception {
		// Points zhangsan's face at a file that is HTML saved with a png extension, under the
		// store's lock so no request reads the row halfway through.
		synchronized (store()) {
			store().find("users", "user", "zhangsan").put("face", store().saveFile("<html>not found</html>".getBytes(), "png"));
		}
		NewHomeActivity home = home("zhangsan", "123456");
		waitForToast("图片加载失败");
		// The failed avatar does not stop the rest of the user centre from filling in.
		assertEquals("张三(小张)", text(home, R.id.user_name));
	}
}
