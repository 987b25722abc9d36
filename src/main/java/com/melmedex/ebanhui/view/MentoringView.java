/*
 * Hosts two mentoring lists in a ViewPager under three tab titles: page 0 lists type 1, page 1
 * lists type 0, and the third title opens the question editor instead of a page. ViewPagerManager
 * ties the pager, tab bar and titles together and calls RefreshPageSelected on a page change,
 * which loads the list now shown; setData does the same for the current item. When the editor
 * returns, forResult moves to page 0 and reloads it.
 */
package com.melmedex.ebanhui.view;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.MentoringEditActivity;

import java.util.ArrayList;
import java.util.List;

public class MentoringView extends BasePageView implements View.OnClickListener{
	
	ViewPager mentoringPager;
	
	PageTabBar tabBar;
	
	List<View> pageList;
	
	List<TextView> titleList;
	
	MentoringListView listMine;
	MentoringListView listAll;
	
	ViewPagerManager manager;
	
	public MentoringView(BaseActivity activity) {
		super(activity);
	
		thisView = LayoutInflater.from(activity).inflate(R.layout.page_mentoring, null);
		mentoringPager = (ViewPager) thisView.findViewById(R.id.mentoring_view_pager);
		tabBar = (PageTabBar) thisView.findViewById(R.id.mentoring_page_tab_bar);
		
		pageList = new ArrayList<View>();
		titleList = new ArrayList<TextView>();
		
		titleList.add((TextView) thisView.findViewById(R.id.mentoring_page_title_mine));
		titleList.add((TextView) thisView.findViewById(R.id.mentoring_page_title_all));
		titleList.add((TextView) thisView.findViewById(R.id.mentoring_page_title_ask));
		
		// When the first list comes back empty, the pager moves to the second list.
		listMine = new MentoringListView(activity, 1, new MentoringListView.OnListEmptyListener() {
		
			@Override
			public void onEmpty() {
				manager.setPageView(1);
			}
		});
		
		listAll = new MentoringListView(activity, 0, null);
		
		pageList.add(listMine.getView());
		pageList.add(listAll.getView());
		
		// Deferred with post until after the current UI pass; the count of 3 covers the two pages
		// and the editor title.
		tabBar.post(new Runnable() {
			
			@Override
			public void run() {
				tabBar.setCount(3);
				
			}
		});
		
		manager = new ViewPagerManager(activity){

			@Override
			public void RefreshPageSelected(int position) {
				// Only positions 0 and 1 have lists; other positions load nothing.
				switch(position){
				case 0:
					listMine.setData();
					break;
				case 1:
					listAll.setData();
					break;
				}
				
			}
			
		};
		
		manager.setPageList(pageList);
		manager.setViewPager(mentoringPager);
		manager.setTabBar(tabBar);
		manager.setTitleList(titleList);
	
		// The third title is not a pager page; a click starts the editor.
		titleList.get(2).setOnClickListener(this);
		
	}
	


	@Override
	public void setData() {
		
		int pos = mentoringPager.getCurrentItem();
		
		switch (pos) {
		case 0:
			listMine.setData();
			break;
		case 1:
			listAll.setData();
			break;

		default:
			break;
		}
		
	}
	
	public void forResult(Intent data, int requestCode) {
		switch (requestCode) {
		// Same request code as in onClick, so only the editor's result is handled here; page 0 is
		// shown and reloaded.
		case 285212678:
			manager.setPageView(0);
			listMine.setData();

			break;
		}
	}
	
	
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mentoring_page_title_ask:
			// The result comes back through forResult under this same code.
			activity.startActivityForResult(new Intent(activity, MentoringEditActivity.class), 285212678);
			break;

		default:
			break;
		}
		
	}

}
