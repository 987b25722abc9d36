/*
 * Mentoring screen with three pages of MentoringListView (questions to me, course questions, all
 * questions) in a ViewPager under a tab bar. Only the first page loads its data in onCreate; the
 * ViewPagerManager override reloads a page each time it is selected. The title shows the room name
 * and, when there is more than one room, leads to room selection; the settings button opens
 * settings, and the back key shows an exit dialog.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.MentoringListView;
import com.melmedex.ebanhui.view.PageTabBar;
import com.melmedex.ebanhui.view.ViewPagerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 辅导界面
 */
public class TeatherActivity extends BaseActivity implements View.OnClickListener {

	PageTabBar tabBar;
	ViewPager pager;
	ViewPagerManager manager;
	List<View> pageList;
	List<TextView> titleList;
	TextView title;

	MentoringListView listMine, listCourse, listAll;
	View btnSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teather);

		title = (TextView) findViewById(R.id.teacher_title);
		title.setOnClickListener(this);
		title.setText(SettingHelper.getRoomName(this));

		pager = (ViewPager) findViewById(R.id.page_simple_view_pager);
		tabBar = (PageTabBar) findViewById(R.id.page_simple_tab_bar);
		pageList = new ArrayList<View>();
		titleList = new ArrayList<TextView>();
		titleList.add((TextView) findViewById(R.id.page_simple_title1));
		titleList.add((TextView) findViewById(R.id.page_simple_title2));
		titleList.add((TextView) findViewById(R.id.page_simple_title3));

		titleList.get(0).setText("提给我的");
		titleList.get(1).setText("课程问题");
		titleList.get(2).setText("所有问题");

		// The second constructor argument differs per page (1, 2, 0) in the same order as the
		// titles.
		listMine = new MentoringListView(this, 1, null);
		// Only the first page is loaded here; the other two load when first selected.
		listMine.setData();
		listCourse = new MentoringListView(this, 2, null);
		listAll = new MentoringListView(this, 0, null);

		pageList.add(listMine.getView());
		pageList.add(listCourse.getView());
		pageList.add(listAll.getView());

		// Deferred through post so the count is set on a later pass of the UI thread, after
		// onCreate returns.
		tabBar.post(new Runnable() {
			@Override
			public void run() {
				tabBar.setCount(3);
			}
		});

		manager = new ViewPagerManager(this) {
			@Override
			public void RefreshPageSelected(int position) {
				switch (position) {
				case 0:
					listMine.setData();
					break;
				case 1:
					listCourse.setData();
					break;
				case 2:
					listAll.setData();
					break;
				}
			}
		};

		// Pages and titles must be in the same order, since both are matched to positions 0 to 2.
		manager.setPageList(pageList);
		manager.setViewPager(pager);
		manager.setTabBar(tabBar);
		manager.setTitleList(titleList);

		btnSetting = findViewById(R.id.teacher_setting);
		btnSetting.setOnClickListener(this);

	}

	/**
	 * Inflates the generic page layout with the given title and background colour and appends it
	 * to pageList.
	 */
	void addView(String title, int color) {
		View v = getLayoutInflater().inflate(R.layout.page, null);
		TextView textView = (TextView) v.findViewById(R.id.page_text);
		textView.setText(title);
		v.setBackgroundColor(color);
		pageList.add(v);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.teacher_title:
			// With only one room there is nothing to switch to, so the tap does nothing; otherwise
			// the stored room id is cleared before opening room selection.
			if (SettingHelper.getRoomCount(this) > 1) {
				SettingHelper.setRoomID(this, null);
				startActivityAndFinish(new Intent(this, SelectRoomActivity.class));
				finish();
			}
			break;

		case R.id.teacher_setting:
			startActivityAndFinish(new Intent(this, SettingActivity.class));
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;
		// A first back press shows the exit dialog and returns false; other keys and repeated
		// presses go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			returnValue = false;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
}
