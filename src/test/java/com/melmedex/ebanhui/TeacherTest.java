/*
 * Logs in as teachers through enterApp and checks TeatherActivity. The tests cover its title, the
 * question lists on the pager's three tabs, opening a question, and what the title and settings
 * buttons start. shown() picks the current page's list by its position, because the pager can keep
 * neighbouring pages as children too.
 */
package com.melmedex.ebanhui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.melmedex.ebanhui.activity.MentoringDetailActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;
import com.melmedex.ebanhui.activity.SettingActivity;
import com.melmedex.ebanhui.activity.TeatherActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher's home: the three question lists of the room, the classroom choice and the settings. */
public class TeacherTest extends JobTest {

	/** The question list of the pager's current page, once it has rows (Robolectric draws no scrolling). */
	static ListView shown(TeatherActivity teacher) {
		// A page's left edge equals currentItem × width only for the current page. The third tab,
		// item 2, sits at 2 × width.
		ViewPager pager = (ViewPager) teacher.findViewById(R.id.page_simple_view_pager);
		// A one-element array, because the lambda cannot assign a local variable.
		ListView[] list = new ListView[1];
		waitUntil("the page's questions", () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) list[0] = (ListView) page.findViewById(R.id.simple_list);
			}
			// Polling continues until the list exists and has laid-out rows, so callers can read
			// titles at once.
			return list[0] != null && list[0].getChildCount() > 0;
		});
		return list[0];
	}

	@Test
	public void teacherHomeListsQuestions() {
		TeatherActivity teacher = open(TeatherActivity.class, enterApp("wanglaoshi", "teach1"));
		assertEquals("高一(3)班", AskTest.text(teacher, R.id.teacher_title));

		assertEquals("提给我的", AskTest.text(teacher, R.id.page_simple_title1));
		assertEquals(Arrays.asList("圆的面积公式怎么推导", "因式分解有哪些方法", "一元二次方程怎么解"), AskTest.titles(shown(teacher)));
		teacher.findViewById(R.id.page_simple_title2).performClick();
		assertEquals("课程问题", AskTest.text(teacher, R.id.page_simple_title2));
		ListView course = shown(teacher);
		// The course tab holds six questions, but only the first three titles are compared.
		assertEquals(6, course.getAdapter().getCount());
		assertEquals(Arrays.asList("不等式的解集", "函数的单调性", "圆的面积公式怎么推导"), AskTest.titles(course).subList(0, 3));
		teacher.findViewById(R.id.page_simple_title3).performClick();
		assertEquals("所有问题", AskTest.text(teacher, R.id.page_simple_title3));
		ListView all = shown(teacher);
		assertEquals(Arrays.asList("不等式的解集", "函数的单调性", "定语从句的用法"), AskTest.titles(all).subList(0, 3));

		// a tap opens the question
		shadowOf(all).performItemClick(2);
		Intent question = nextStarted(teacher);
		assertEquals(MentoringDetailActivity.class.getName(), question.getComponent().getClassName());
		assertEquals("7006", question.getStringExtra("qid"));

		// one room: the title chooses nothing; the settings button opens Settings
		teacher.findViewById(R.id.teacher_title).performClick();
		assertNull(shadowOf(teacher).peekNextStartedActivity());
		teacher.findViewById(R.id.teacher_setting).performClick();
		assertEquals(SettingActivity.class.getName(), nextStarted(teacher).getComponent().getClassName());
		// Opening settings also finishes the teacher screen, and settings starts it again on
		// leaving.
		assertTrue(teacher.isFinishing());
	}

	@Test
	public void teacherWithSeveralRoomsChoosesFromTheTitle() {
		TeatherActivity teacher = open(TeatherActivity.class, enterApp("zhaolaoshi", "teach2"));
		assertEquals("数学提高班", AskTest.text(teacher, R.id.teacher_title));
		assertEquals(Arrays.asList("鸡兔同笼问题"), AskTest.titles(shown(teacher)));
		teacher.findViewById(R.id.teacher_title).performClick();
		assertEquals(SelectRoomActivity.class.getName(), nextStarted(teacher).getComponent().getClassName());
		assertTrue(teacher.isFinishing());
	}
}
