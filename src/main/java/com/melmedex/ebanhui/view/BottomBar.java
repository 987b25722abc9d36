/*
 * Drives a four-tab bottom bar in which each tab has an icon, a label and a badge, addressed by
 * index 0–3 in the same order across every list and array. With a pager, tab clicks and page
 * swipes both go through selectItem, which highlights the tab, clears HttpHelper, moves the pager
 * and sets the TopBar title. Without a pager, selecting a tab calls EbhManager.removeActivities
 * instead. Badge counts live in a static array shared by every instance, so setCount(null) redraws
 * the last counts.
 */
package com.melmedex.ebanhui.view;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.EbhManager;

import java.util.ArrayList;
import java.util.List;

public class BottomBar implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Shared by every BottomBar and overwritten on each non-null setCount, so a new bar can show
	 * the badges set through an earlier one.
	 */
	private static int[] staticCount = new int[4];

	View bottomBar;

	/**
	 * Index order (learning, homework, mentoring, user center) must match the order in which the
	 * constructors fill the view lists.
	 */
	int[] iconNormalId = { R.drawable.learning_normal, R.drawable.homework_normal, R.drawable.mentoring_normal, R.drawable.user_center_normal };
	int[] iconSelectedId = { R.drawable.learning_selected, R.drawable.homework_selected, R.drawable.mentoring_selected, R.drawable.user_center_selected };
	String[] title = { "学习课程", "我的作业", "互动答疑", "个人中心" };

	List<ImageView> itemIcon;
	List<TextView> itemText;
	List<TextView> newCountText;
	BaseActivity activity;
	ViewPager pager;
	TopBar topBar;

	/**
	 * Registers itself as the pager's listener so swipes reach onPageSelected.
	 */
	public BottomBar(BaseActivity activity, ViewPager pager, TopBar topBar) {
		super();
		this.activity = activity;
		this.pager = pager;
		this.topBar = topBar;
		this.pager.setOnPageChangeListener(this);
		bottomBar = activity.findViewById(R.id.bottom_bar);
		newCountText = new ArrayList<>();
		itemIcon = new ArrayList<>();
		itemText = new ArrayList<>();
		newCountText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_learning_new_count));
		newCountText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_homework_new_count));
		newCountText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_mentoring_new_count));
		newCountText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_user_center_new_count));
		itemIcon.add((ImageView) bottomBar
				.findViewById(R.id.bottom_bar_learning_icon));
		itemIcon.add((ImageView) bottomBar
				.findViewById(R.id.bottom_bar_homework_icon));
		itemIcon.add((ImageView) bottomBar
				.findViewById(R.id.bottom_bar_mentoring_icon));
		itemIcon.add((ImageView) bottomBar
				.findViewById(R.id.bottom_bar_user_center_icon));
		itemText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_learning_text));
		itemText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_homework_text));
		itemText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_mentoring_text));
		itemText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_user_center_text));

		setOnItemClick();
	}

	/**
	 * Leaves pager and topBar null, so selectItem takes its removeActivities branch.
	 */
	public BottomBar(BaseActivity activity) {
		super();
		this.activity = activity;

		bottomBar = activity.findViewById(R.id.bottom_bar);
		newCountText = new ArrayList<>();
		itemIcon = new ArrayList<>();
		itemText = new ArrayList<>();
		newCountText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_learning_new_count));
		newCountText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_homework_new_count));
		newCountText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_mentoring_new_count));
		newCountText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_user_center_new_count));
		itemIcon.add((ImageView) bottomBar
				.findViewById(R.id.bottom_bar_learning_icon));
		itemIcon.add((ImageView) bottomBar
				.findViewById(R.id.bottom_bar_homework_icon));
		itemIcon.add((ImageView) bottomBar
				.findViewById(R.id.bottom_bar_mentoring_icon));
		itemIcon.add((ImageView) bottomBar
				.findViewById(R.id.bottom_bar_user_center_icon));
		itemText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_learning_text));
		itemText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_homework_text));
		itemText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_mentoring_text));
		itemText.add((TextView) bottomBar
				.findViewById(R.id.bottom_bar_user_center_text));

		setOnItemClick();
	}

	/**
	 * Highlights only the tab at index and resets the other three; with a pager set, index must be
	 * 0–3 because title[index] is read.
	 */
	public void selectItem(int index) {

		for (int i = 0; i < 4; i++) {
			if (i == index) {
				itemIcon.get(i).setImageResource(iconSelectedId[i]);
				itemText.get(i).setTextColor(
						activity.getResources().getColor(
								R.color.bottom_bar_item_selected));
			} else {
				itemIcon.get(i).setImageResource(iconNormalId[i]);
				itemText.get(i).setTextColor(
						activity.getResources().getColor(
								R.color.bottom_bar_item_normal));
			}
		}

		if (pager != null) {
			HttpHelper.getInstance().clearAll();
			// When this changes the page, the pager calls onPageSelected, which runs selectItem
			// again with the same index.
			pager.setCurrentItem(index);
			if (topBar != null) {
				topBar.setTitle(title[index]);
			}
		} else {
			EbhManager.getInstance().removeActivities();
		}

	}

	private void setOnItemClick() {
		// Tags each tab's badge, icon and label with the tab index, so onClick can read which tab
		// was hit whichever of the three views received the click.
		for (int i = 0; i < 4; i++) {
			newCountText.get(i).setOnClickListener(this);
			itemIcon.get(i).setOnClickListener(this);
			itemText.get(i).setOnClickListener(this);
			newCountText.get(i).setTag(i);
			itemIcon.get(i).setTag(i);
			itemText.get(i).setTag(i);
		}
	}

	/**
	 * Needs at least four entries. 0 hides a badge, 1–99 shows the number and 100 or more shows
	 * 99+, so 150 displays 99+.
	 */
	public void setCount(int[] count) {

		if (count == null) {
			// Redraws from the stored counts; the copy loop then writes each value back onto
			// itself.
			setCount(staticCount);
		} else {
			for (int i = 0; i < 4; i++) {
				staticCount[i] = count[i];
				if (count[i] == 0) {
					newCountText.get(i).setVisibility(View.GONE);
				} else {
					newCountText.get(i).setVisibility(View.VISIBLE);
					if (count[i] < 100) {
						newCountText.get(i).setText(count[i] + "");
					} else {
						newCountText.get(i).setText("99+");
					}

				}

			}
		}
	}

	@Override
	public void onClick(View v) {

		// Unboxes the Integer index stored by setOnItemClick.
		int tag = (int) v.getTag();
		selectItem(tag);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		selectItem(position);
		refresh(position);
	}

	/**
	 * Called from onPageSelected with the new position; its body here is empty.
	 */
	public void refresh(int position) {

	}

	/**
	 * Same highlighting as selectItem, but it leaves the pager, TopBar, HttpHelper and activities
	 * untouched.
	 */
	public void setSelectedItem(int index) {

		for (int i = 0; i < 4; i++) {
			if (i == index) {
				itemIcon.get(i).setImageResource(iconSelectedId[i]);
				itemText.get(i).setTextColor(
						activity.getResources().getColor(
								R.color.bottom_bar_item_selected));
			} else {
				itemIcon.get(i).setImageResource(iconNormalId[i]);
				itemText.get(i).setTextColor(
						activity.getResources().getColor(
								R.color.bottom_bar_item_normal));
			}
		}

	}

	public void setVisibility(int visibility) {
		bottomBar.setVisibility(visibility);
	}

}
