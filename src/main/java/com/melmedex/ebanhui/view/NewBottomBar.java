/*
 * Runs the four-slot bottom navigation bar found in the activity's layout. Each slot has an icon,
 * a label and a badge text view, held in three lists that share the same index 0 to 3. Every one
 * of these views gets this object as its click listener and its slot index as its tag, so a click
 * goes through onClick to selectItem. selectItem recolors the slots, asks the home activity to
 * show the matching fragment, then removes activities through EbhManager. Badge counts are copied
 * into a static array, so setCount(null) can redraw the last counts.
 */
package com.melmedex.ebanhui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.util.EbhManager;

import java.util.ArrayList;
import java.util.List;

public class NewBottomBar implements View.OnClickListener {


    /**
     * Static, so it is shared by every instance and keeps the last counts passed to setCount;
     * setCount(null) redraws from it.
     */
    private static int[] staticCount = new int[4];

    View bottomBar;

    /**
     * Slot order across itemIcon, newCountText, itemText and the id arrays is learning, homework,
     * mentoring, user center, set by the order of the adds in the constructor.
     */
    List<ImageView> itemIcon;

    List<TextView> newCountText;
    List<TextView> itemText;
    // 学习课程、我的作业、互动答疑、个人中心
    int[] iconNormalId = new int[] {R.drawable.learning_normal,R.drawable.homework_normal,R.drawable.mentoring_normal,R.drawable.user_center_normal};

    int[] iconSelectedId = new int[] {R.drawable.learning_selected,R.drawable.homework_selected,R.drawable.mentoring_selected,R.drawable.user_center_selected};

    String[] title = {"学习课程","我的作业","互动答疑","个人中心"};
    BaseActivity activity;
    TopBar topBar;

    public NewBottomBar(BaseActivity activity) {
        this.activity = activity;
        bottomBar = activity.findViewById(R.id.bottom_bar);

        newCountText = new ArrayList<TextView>();
        itemIcon = new ArrayList<ImageView>();
        itemText = new ArrayList<TextView>();

        // The order of these adds fixes each slot's index, and that index is also used as the
        // click tag and the fragment id.
        newCountText.add((TextView) (bottomBar.findViewById(R.id.bottom_bar_learning_new_count)));
        newCountText.add((TextView) (bottomBar.findViewById(R.id.bottom_bar_homework_new_count)));
        newCountText.add((TextView) (bottomBar.findViewById(R.id.bottom_bar_mentoring_new_count)));
        newCountText.add((TextView) (bottomBar.findViewById(R.id.bottom_bar_user_center_new_count)));

        itemIcon.add((ImageView) (bottomBar.findViewById(R.id.bottom_bar_learning_icon)));
        itemIcon.add((ImageView) (bottomBar.findViewById(R.id.bottom_bar_homework_icon)));
        itemIcon.add((ImageView) (bottomBar.findViewById(R.id.bottom_bar_mentoring_icon)));
        itemIcon.add((ImageView) (bottomBar.findViewById(R.id.bottom_bar_user_center_icon)));

        itemText.add((TextView) (bottomBar.findViewById(R.id.bottom_bar_learning_text)));
        itemText.add((TextView) (bottomBar.findViewById(R.id.bottom_bar_homework_text)));
        itemText.add((TextView) (bottomBar.findViewById(R.id.bottom_bar_mentoring_text)));
        itemText.add((TextView) (bottomBar.findViewById(R.id.bottom_bar_user_center_text)));

        // Must come after the lists are filled, because it reads entries 0 to 3 of each list.
        setOnItemClick();
    }

    public NewBottomBar(BaseActivity activity, TopBar topBar) {
        this(activity);
        this.topBar = topBar;
    }

    private void setOnItemClick() {
        for (int i = 0; i < 4; i++) {
            newCountText.get(i).setOnClickListener(this);
            itemIcon.get(i).setOnClickListener(this);
            itemText.get(i).setOnClickListener(this);
            newCountText.get(i).setTag(i);
            itemIcon.get(i).setTag(i);
            itemText.get(i).setTag(i);
        }
    }

    public void onClick(View v) {
        // Only views registered in setOnItemClick carry this listener, and each was tagged with a
        // boxed Integer slot index.
        int tag = (Integer) v.getTag();
        selectItem(tag);
    }

    /**
     * count needs at least four entries. A 0 hides that badge, 7 shows "7", and 150 shows "99+".
     * Any other nonzero value under 100, negative ones included, is shown as its number.
     */
    public void setCount(int[] count) {
        if (count == null) {
            // Ends after one step, because staticCount is never null; copying it onto itself
            // leaves it unchanged and only redraws.
            setCount(staticCount);
        } else {
            for (int i = 0; i < 4; i++) {
                staticCount[i] = count[i];
                if (count[i] == 0) {
                    newCountText.get(i).setVisibility(View.GONE);
                } else {
                    newCountText.get(i).setVisibility(View.VISIBLE);
                    if(count[i]<100){
                        newCountText.get(i).setText("" + count[i]);
                    }else{
                        newCountText.get(i).setText("99+");
                    }
                }
            }
        }
    }

    /**
     * An i outside 0 to 3 matches no slot, so every slot gets its normal icon and color.
     */
    public void setSelectedItem(int i) {
        for (int j = 0; j < 4; j++) {
            if (j == i) {
                itemIcon.get(j).setImageResource(iconSelectedId[j]);
                itemText.get(j).setTextColor(activity.getResources().getColor(R.color.bottom_bar_item_selected));
            } else {
                itemIcon.get(j).setImageResource(iconNormalId[j]);
                itemText.get(j).setTextColor(activity.getResources().getColor(R.color.bottom_bar_item_normal));
            }
        }
    }

    /**
     * The bar is recolored before the fragment switch and the activity removal, so it shows the
     * new slot even if those calls change the screen.
     */
    public void selectItem(int id) {
        setSelectedItem(id);
        EbhManager.getInstance().getHomeActivity().selectFragment(id);
        EbhManager.getInstance().removeActivities();
    }

    public void setVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
    }
}
