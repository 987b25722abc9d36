/*
 * Holds three HomeworkListView pages of types 1, 2 and 3 in a ViewPager, with a tab bar and three
 * title views. ViewPagerManager ties the pager, tab bar and titles together. A page loads its data
 * only when it is selected or when setData is called while it is the current page. Page index,
 * list type and title index line up: 0 is type 1, 1 is type 2, and 2 is type 3.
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

public class HomeworkView extends BasePageView{
	List<View> pageList;
	List<TextView> titleList;
	PageTabBar tabBar;

	HomeworkListView undone, done, unfinished;

	ViewPager pager;
	ViewPagerManager manager;
	
	public HomeworkView(BaseActivity activity) {
		super(activity);
		thisView = LayoutInflater.from(activity).inflate(R.layout.page_simple, null);
		pager = (ViewPager) thisView.findViewById(R.id.page_simple_view_pager);
		tabBar = (PageTabBar) thisView.findViewById(R.id.page_simple_tab_bar);
		
		pageList = new ArrayList<View>();
		titleList = new ArrayList<TextView>();

		// The three title views, in layout order, label pages 0 to 2.
		titleList.add((TextView) thisView.findViewById(R.id.page_simple_title1));
		titleList.add((TextView) thisView.findViewById(R.id.page_simple_title2));
		titleList.add((TextView) thisView.findViewById(R.id.page_simple_title3));
		
		undone = new HomeworkListView(activity, 1);
		done = new HomeworkListView(activity, 2);
		unfinished = new HomeworkListView(activity, 3);
		
		titleList.get(0).setText("做作业");
		titleList.get(1).setText("已做作业");
		titleList.get(2).setText("草稿箱");
		
		pageList.add(undone.getView());
		pageList.add(done.getView());
		pageList.add(unfinished.getView());
		
		// Posted, so setCount runs later on the UI thread from the tab bar's message queue rather
		// than during construction.
		tabBar.post(new Runnable() {
			@Override
			public void run() {
				tabBar.setCount(3);
			}
		});
		
		manager = new ViewPagerManager(activity) {
			@Override
			public void RefreshPageSelected(int position) {
				// Positions follow pageList order. Any other position loads nothing.
				switch (position) {
				case 0:
					undone.setData();
					break;
				case 1:
					done.setData();
					break;
				case 2:
					unfinished.setData();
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
		// Reloads only the page on screen; the other two keep whatever they last showed.
		int position = pager.getCurrentItem();
		switch (position) {
		case 0:
			undone.setData();
			break;
		case 1:
			done.setData();
			break;
		case 2:
			unfinished.setData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The added page has no title view and no case in the switches, so selecting it loads nothing.
	 */
	public void addView(String title, int color) {
		View view = activity.getLayoutInflater().inflate(R.layout.page, null);
		TextView text = (TextView) view.findViewById(R.id.page_text);
		text.setText(title);
		view.setBackgroundColor(color);
		
		pageList.add(view);
	}
}
