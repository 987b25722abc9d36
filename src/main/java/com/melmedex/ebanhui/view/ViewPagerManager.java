/*
 * Keeps a ViewPager, a row of title TextViews and a PageTabBar in step. The adapter serves views
 * from the page list, and scroll events slide the tab bar. Selecting a page recolors the titles
 * and calls the subclass's RefreshPageSelected, and tapping a title switches to that page.
 * setPageList must come before the pager queries its adapter, and setTabBar and setTitleList must
 * come before the first scroll or selection event, because the listeners use those fields
 * directly.
 */
package com.melmedex.ebanhui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmedex.ebanhui.R;

import java.util.List;

public abstract class ViewPagerManager implements ViewPager.OnPageChangeListener
,View.OnClickListener
{
	private Context context;

	private ViewPager pager;
	private List<View> pageList;
	private List<TextView> titleList;
	private PageTabBar tabBar;

	private int movePageId;
	private float movePercent;
	
	public ViewPagerManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * 设置页面
	 * @param pageList
	 */
	public void setPageList(List<View> pageList)
	{
		this.pageList = pageList;
	}
	
	/**
	 * 设置ViewPager
	 * @param pager
	 */
	public void setViewPager(ViewPager pager)
	{
		this.pager = pager;
		pager.setAdapter(new PagerAdapter()
		{
			
			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// The page views themselves serve as keys, since instantiateItem returns the view
				// it adds.
				return view == object;
			}
			
			@Override
			public int getCount()
			{
				return pageList.size();
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				View v = pageList.get(position);
				container.addView(v);
				return v;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				// Removes the view by position, which is the same view that instantiateItem
				// returned for that position.
				container.removeView(pageList.get(position));
			}
		});
		pager.setOnPageChangeListener(this);
	}
	
	/**
	 * 设置下划线PageTabBar
	 * @param tabBar
	 */
	public void setTabBar(PageTabBar tabBar)
	{
		this.tabBar = tabBar;
	}
	
	/**
	 * 设置标题列表
	 * @param titleList
	 */
	public void setTitleList(List<TextView> titleList)
	{
		this.titleList = titleList;
		for(TextView t : titleList) t.setOnClickListener(this);
	}
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		movePageId = position;
		movePercent = positionOffset;
		// position is the leftmost visible page and the offset runs from 0 toward 1 as the next
		// page comes in, so halfway from page 1 to page 2 calls moveTo(1, 0.5).
		tabBar.moveTo(movePageId, movePercent);
	}
	
	@Override
	public void onPageSelected(int position)
	{
		for(int i=0; i<titleList.size(); i++)
		{
			// Only the title whose index equals the selected page gets the selected color; every
			// other title is reset.
			if(i == position)
				titleList.get(i).setTextColor(
						context.getResources().getColor(R.color.page_tab_title_selected));
			else
				titleList.get(i).setTextColor(
						context.getResources().getColor(R.color.page_tab_title_normal));
		}
		RefreshPageSelected(position);
	}
	
	@Override
	public void onClick(View v)
	{
		for(int i=0; i<titleList.size(); i++)
		{
			// The index of the tapped title becomes the page index, so titles must be in the same
			// order as the pages.
			if(v == titleList.get(i))
				pager.setCurrentItem(i);
		}
	}
	
	/**
	 * 设置所显示的页面
	 * @param index
	 */
	public void setPageView(int index)
	{
		pager.setCurrentItem(index);
	}
	/**
	 * 页面选择刷新监听函数
	 * @param selectIndex
	 */
	public abstract void RefreshPageSelected(int selectIndex);
}
