/*
 * Shows three course pages in a ViewPager: latest courses at 0, "my" courses (type 0) at 1 and all
 * courses (type 1) at 2. ViewPagerManager ties the pager, tab bar and titles together, and a page
 * loads only when selected or refreshed. As a click listener, any click reloads the current page
 * through resetData.
 */
package com.melmedex.ebanhui.view;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class LearningView extends BasePageView implements View.OnClickListener{
	List<View> pageList;
	List<TextView> titleList;
	PageTabBar tabBar;
	LearningListView mine, all;
	NewCourseList newCourse;

	ViewPager pager;
	ViewPagerManager manager;

	public LearningView(BaseActivity activity) {
		super(activity);
		thisView = LayoutInflater.from(activity).inflate(R.layout.page_simple, null);

		pager = (ViewPager) thisView.findViewById(R.id.page_simple_view_pager);
		tabBar = (PageTabBar) thisView.findViewById(R.id.page_simple_tab_bar);

		pageList = new ArrayList<View>();
		titleList = new ArrayList<TextView>();

		titleList.add((TextView) thisView.findViewById(R.id.page_simple_title1));
		titleList.add((TextView) thisView.findViewById(R.id.page_simple_title2));
		titleList.add((TextView) thisView.findViewById(R.id.page_simple_title3));

		// Titles are set out of index order, but each index matches the pageList order below.
		titleList.get(1).setText("我的课程");
		titleList.get(2).setText("全校课程");
		titleList.get(0).setText("最新课程");

		// The second argument is sent as the request's "type" parameter.
		mine = new LearningListView(activity, 0);
		all = new LearningListView(activity, 1);
		newCourse = new NewCourseList(activity);
		
		pageList.add(newCourse.getView());
		pageList.add(mine.getView());
		pageList.add(all.getView());

		tabBar.post(new Runnable() {
			@Override
			public void run() {
				tabBar.setCount(3);
			}
		});

		manager = new ViewPagerManager(activity) {
			@Override
			public void RefreshPageSelected(int position) {
				switch (position) {
				case 0:
					newCourse.setData();
					break;
				case 1:
					mine.setData();
					break;
				case 2:
					all.setData();
					break;
				default:
					break;
				}
			}
		};

		manager.setPageList(pageList);
		manager.setViewPager(pager);
		manager.setTabBar(tabBar);
		manager.setTitleList(titleList);
	}

	@Override
	public void setData() {
		int position = pager.getCurrentItem();
		switch (position) {
		case 0:
			newCourse.setData();
			break;
		case 1:
			mine.setData();
			break;
		case 2:
			all.setData();
			break;
		default:
			break;
		}
	}

	/**
	 * Differs from setData only for the two list pages, which also drop hasData. The latest page
	 * has no reset, so it just reloads.
	 */
	public void resetData() {
		int position = pager.getCurrentItem();
		switch (position) {
		case 0:
			newCourse.setData();
			break;
		case 1:
			mine.resetData();
			break;
		case 2:
			all.resetData();
			break;
		default:
			break;
		}
	}

	public void addView(String title, int color) {
		View view = activity.getLayoutInflater().inflate(R.layout.page, null);
		TextView text = (TextView) view.findViewById(R.id.page_text);
		text.setText(title);
		view.setBackgroundColor(color);

		pageList.add(view);
	}

	@Override
	public void onClick(View v) {
		// The clicked view is ignored; every click resets whichever page is current.
		resetData();
	}
}
