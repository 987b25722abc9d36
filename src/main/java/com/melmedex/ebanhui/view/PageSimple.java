/*
 * Builds a three-page swipe view with a title row and a tab indicator bar. The constructor sets
 * the three titles and takes each given page view, or a placeholder page when none is given. It
 * then hands the pages, pager, tab bar and titles to a ViewPagerManager whose page-selected hook
 * does nothing.
 */
package com.melmedex.ebanhui.view;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PageSimple extends BasePageView{
    ViewPager pager;
    PageTabBar tabBar;
    ViewPagerManager manager;
    List<View> pageList;
    List<TextView> titleList;

    /**
     * titleString and views each need at least three entries; entries in views may be null.
     */
    public PageSimple(BaseActivity activity, String[] titleString, View[] views) {
        super(activity);
        thisView = LayoutInflater.from(activity).inflate(R.layout.page_simple,null);

        pager = (ViewPager)thisView.findViewById(R.id.page_simple_view_pager);
        tabBar = (PageTabBar)thisView.findViewById(R.id.page_simple_tab_bar);
        pageList = new ArrayList<View>();
        titleList = new ArrayList<TextView>();
        titleList.add((TextView)thisView.findViewById(R.id.page_simple_title1));
        titleList.add((TextView)thisView.findViewById(R.id.page_simple_title2));
        titleList.add((TextView)thisView.findViewById(R.id.page_simple_title3));
        // Each pass adds exactly one page, so pageList index i always matches title i.
        for(int i=0;i<3;i++){
            titleList.get(i).setText(titleString[i]);
            if(views[i]!=null){
                pageList.add(views[i]);
            }else{
                // placeholder page when no view is given
                addView(""+i, Color.GREEN);
            }
        }
        // width is only known after layout
        tabBar.post(new Runnable() {
            // Posted so that it runs after layout, when the tab bar has a real width to split into
            // three.
            public void run() {
                tabBar.setCount(3);
            }
        });
        manager = new ViewPagerManager(activity) {
            // Left empty, so selecting a page does nothing beyond what ViewPagerManager itself
            // does.
            public void RefreshPageSelected(int i) {

            }
        };
        manager.setPageList(pageList);
        manager.setViewPager(pager);
        manager.setTabBar(tabBar);
        manager.setTitleList(titleList);

    }
    /**
     * Appends a page showing text on a solid background; the placeholders show their slot index,
     * such as "1".
     */
    public void addView(String text,int color){
        View v = activity.getLayoutInflater().inflate(R.layout.page,null);
        TextView textView = (TextView)v.findViewById(R.id.page_text);
        textView.setText(text);
        v.setBackgroundColor(color);
        pageList.add(v);
    }
    public void setData() {

    }
}
