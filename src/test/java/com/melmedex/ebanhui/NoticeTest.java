/*
 * Opens the notice list from NewHomeActivity's user_notice entry and checks its paging, a notice's
 * detail screen and the empty view of a room without notices. A first page of 5 grows to 7 on a
 * swipe to the end, and another swipe only shows the toast 没有更多. scrollToEnd here goes through
 * AbsListView's own reportScrollStateChange, so the scroll listener the list holds hears a whole
 * swipe.
 */
package com.melmedex.ebanhui;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.NoticeDetailActivity;
import com.melmedex.ebanhui.activity.NoticeListActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The room's notices and a notice's message, against the stand-in server. */
public class NoticeTest extends JobTest {

	@Test
	public void noticesPageThroughAndOpenTheirMessage() {
		NoticeListActivity notices = openNotices(open(NewHomeActivity.class, enterApp("zhangsan", "123456")));
		ListView list = (ListView) notices.findViewById(R.id.notice_list);
		// Counts the adapter's rows, which the list holds whether or not they are laid out.
		waitUntil("the first page", () -> list.getAdapter().getCount() == 5);
		scrollToEnd(list);
		waitUntil("the next page", () -> list.getAdapter().getCount() == 7);
		scrollToEnd(list);
		waitForToast("没有更多");
		assertEquals(7, list.getAdapter().getCount());
		// populateItems lays the adapter's rows out as children, so getChildAt(0) reads the first
		// notice after the scrolling.
		shadowOf(list).populateItems();
		assertEquals("期中考试安排", text(list.getChildAt(0), R.id.item_notice_list_title));
		assertEquals("时间：2024-04-02 发布人：教务处", text(list.getChildAt(0), R.id.item_notice_list_other));

		shadowOf(list).performItemClick(6);
		// Position 6 is the last of the 7 rows; its detail screen shows that notice's title and
		// line of date and publisher.
		NoticeDetailActivity detail = open(NoticeDetailActivity.class, nextStarted(notices));
		assertEquals("开学通知", text(detail.getWindow().getDecorView(), R.id.notice_detail_title));
		assertEquals("发布时间：2024-02-26 发布人：教务处", text(detail.getWindow().getDecorView(), R.id.notice_detail_other));
		TextView message = (TextView) detail.findViewById(R.id.notice_detail_message);
		// The message body comes with a request of its own, so it is awaited rather than read at
		// once.
		waitUntil("the message", () -> message.getText().toString().contains("本学期于3月1日开学。"));
	}

	@Test
	public void roomWithoutNoticesShowsEmptyView() {
		SelectRoomActivity rooms = open(SelectRoomActivity.class, logIn("lisi", "654321"));
		ListView roomList = (ListView) rooms.findViewById(R.id.select_room_list);
		// The rooms are in once the adapter is set; position 2 is a room that has no notices.
		waitUntil("the rooms", () -> roomList.getAdapter() != null);
		shadowOf(roomList).performItemClick(2);
		NoticeListActivity notices = openNotices(open(NewHomeActivity.class, nextStarted(rooms)));
		View empty = notices.findViewById(R.id.notice_list_empty);
		// The empty view turns visible only once the answer has come, with the adapter holding no
		// rows.
		waitUntil("the empty view", () -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) notices.findViewById(R.id.notice_list)).getAdapter().getCount());
	}

	/** Swipes to the end of the list: it stops with the last row in view. */
	private static void scrollToEnd(ListView list) {
		// Counts the adapter's rows, as getCount would; a list of none gives -1 here.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// reportScrollStateChange tells the listener only when the state differs from the last
		// one, so touch-scroll goes first and the later idle is heard even if the list was idle
		// before.
		for (int state : new int[] {OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, OnScrollListener.SCROLL_STATE_IDLE}) {
			ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange", ClassParameter.from(int.class, state));
		}
	}

	private static NoticeListActivity openNotices(NewHomeActivity home) {
		home.findViewById(R.id.user_notice).performClick();
		return open(NoticeListActivity.class, nextStarted(home));
	}
}
