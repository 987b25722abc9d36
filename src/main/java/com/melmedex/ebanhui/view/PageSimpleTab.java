/*
 * Controls a three-title tab row found inside a given view, where each title has an underline
 * view. select(i) first resets every title to the normal color and every underline to transparent.
 * It then colors slot i's title and underline with the accent color. An i outside 0 to 2 leaves
 * all three in the normal state.
 */
package com.melmedex.ebanhui.view;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.melmedex.ebanhui.R;

public class PageSimpleTab {
    TextView title1,title2,title3;
    View line1,line2,line3;
    View thisView;
    public PageSimpleTab(View simpleTabView){
        thisView = simpleTabView;
        title1 = (TextView)thisView.findViewById(R.id.page_simple_tab_title1);
        title2 = (TextView)thisView.findViewById(R.id.page_simple_tab_title2);
        title3 = (TextView)thisView.findViewById(R.id.page_simple_tab_title3);
        line1 = thisView.findViewById(R.id.page_simple_tab_line1);
        line2 = thisView.findViewById(R.id.page_simple_tab_line2);
        line3 = thisView.findViewById(R.id.page_simple_tab_line3);

    }
    /**
     * Needs at least three strings; entries 0 to 2 go to titles 1 to 3.
     */
    public void setTitles(String[] titleString){
        title1.setText(titleString[0]);
        title2.setText(titleString[1]);
        title3.setText(titleString[2]);
    }
    public void select(int i){
        // Everything is reset first so that only the chosen slot stays highlighted after a switch.
        for (TextView title : new TextView[]{title1, title2, title3}) title.setTextColor(thisView.getResources().getColor(R.color.page_tab_title_normal));
        for (View line : new View[]{line1, line2, line3}) line.setBackgroundColor(Color.TRANSPARENT);
        switch (i){
            case 0:
                line1.setBackgroundColor(0xff419be4);
                title1.setTextColor(0xff419be4);
                break;
            case 1:
                line2.setBackgroundColor(0xff419be4);
                title2.setTextColor(0xff419be4);
                break;
            case 2:
                line3.setBackgroundColor(0xff419be4);
                title3.setTextColor(0xff419be4);
                break;
        }
    }
    /**
     * All three titles share one listener, so it has to tell them apart by the clicked view; the
     * underlines get no listener.
     */
    public void setOnTitleClickListener(View.OnClickListener listener){
        title1.setOnClickListener(listener);
        title2.setOnClickListener(listener);
        title3.setOnClickListener(listener);
    }
}
