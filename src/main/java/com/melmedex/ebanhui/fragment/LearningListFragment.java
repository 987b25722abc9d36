/*
 * Shows one course list under a three-title tab bar, where type selects both the list the server
 * returns and the marked tab. onCreateView builds the tabs and list, then setData clears the rows
 * and starts a DoGetCourseList POST. Its onPostExecute parses the JSON array into rows of up to
 * three courses, broken by section titles, and refreshes the adapter. A tab click either reloads
 * this list or passes an index to the home activity's setLearningIndex. lineList is shared with
 * the adapter, so every change to it is followed by notifyDataSetChanged.
 */
package com.melmedex.ebanhui.fragment;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.data.CourseData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.PageSimpleTab;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearningListFragment extends BaseFragment implements View.OnClickListener {

    ListView learningList;
    View emptyView;

    CourseData.CourseAdapter adapter;
    /**
     * Mixed rows for the adapter. Each element is either a String section title or a CourseData[3]
     * holding up to three courses, with unfilled trailing slots left null.
     */
    List<Object> lineList;
    NewHomeActivity homeActivity;
    PageSimpleTab pageSimpleTab;
    /**
     * Sent to the server as the list type and also shifted by one to pick the marked tab, so type
     * 0 marks the second title and type 1 the third.
     */
    int type;
    boolean hasData;
    DoGetCourseList doGetCourseList;

    public LearningListFragment(BaseActivity activity, int type) {
        super(activity);
        this.homeActivity = (NewHomeActivity) activity;
        this.type = type;
    }

    /**
     * Uses no activity and type 0, so homeActivity stays null until onCreateView reads it from
     * getBaseActivity.
     */
    public LearningListFragment() {
        this(null, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        homeActivity = (NewHomeActivity) getBaseActivity();
        View thisView = inflater.inflate(R.layout.fragment_learning_list,
                container, false);

        pageSimpleTab = new PageSimpleTab(
                thisView.findViewById(R.id.page_simple_tab));
        pageSimpleTab.setTitles(new String[]{"最新课程", "我的课程", "全校课程"});
        pageSimpleTab.select(type + 1);
        pageSimpleTab.setOnTitleClickListener(this);

        learningList = (ListView) thisView.findViewById(R.id.simple_list);
        emptyView = thisView.findViewById(R.id.simple_list_empty);

        learningList.setDividerHeight(0);
        lineList = new ArrayList<Object>();
        adapter = new CourseData.CourseAdapter(homeActivity, lineList);
        learningList.setAdapter(adapter);

        // This selector draws nothing, so tapping a row paints no highlight over its three course
        // cells.
        learningList.setSelector(new Drawable()
        {
            @Override
            public void setColorFilter(ColorFilter arg0) {
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }

            @Override
            public void draw(Canvas canvas) {
            }
        });

        hasData = false;

        setData();
        return thisView;
    }

    /**
     * Empties the rows and notifies the adapter first, so the old list disappears while the
     * request runs. New rows are appended later by DoGetCourseList.onPostExecute, not returned
     * from here. k and rid come from the stored settings, and type is sent as decimal text.
     */
    public void setData() {
        lineList.clear();
        adapter.notifyDataSetChanged();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("k", SettingHelper.getK(homeActivity)));
        params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(homeActivity)));
        params.add(new BasicNameValuePair("type", type + ""));

        // an earlier request still running is cancelled, so its rows are not added to these too
        if (doGetCourseList != null) doGetCourseList.cancel(true);
        doGetCourseList = new DoGetCourseList(homeActivity, params, "https://i.learning.example/folder");
        doGetCourseList.execute();
    }

    @Override
    public void onClick(View v) {
        // Title 1 always hands index 0 to the home activity. Titles 2 and 3 reload in place when
        // they match the current type (title 2 for type 0, title 3 for type 1); otherwise they
        // hand index 1 or 2 to setLearningIndex.
        switch (v.getId()) {
            case R.id.page_simple_tab_title1:
                homeActivity.setLearningIndex(0);
                break;
            case R.id.page_simple_tab_title2:
                if (type == 0) {
                    setData();
                } else {
                    homeActivity.setLearningIndex(1);
                }
                break;
            case R.id.page_simple_tab_title3:
                if (type == 1) {
                    setData();
                } else {
                    homeActivity.setLearningIndex(2);
                }
                break;
            default:
                break;
        }
    }

    class DoGetCourseList extends DoHttpPostBase {

        public DoGetCourseList(BaseActivity activity,
                               ArrayList<NameValuePair> params, String url) {
            super(activity, params, url);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                LOG.D("course data list", getResult());
                JSONArray array = new JSONArray(getResult());
                // An empty array shows the empty view and leaves the rows that setData already
                // cleared.
                if (array.length() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // courses are grouped three per row; an entry with fid "0" is a section title
                    CourseData[] lineData = new CourseData[3];
                    JSONObject json;
                    CourseData courseData;
                    int count = 0;
                    for (int i = 0; i < array.length(); i++) {
                        json = array.getJSONObject(i);
                        courseData = new CourseData();
                        courseData.setFid(json.getString("fid"));
                        courseData.setName(json.getString("name"));
                        courseData.setFace(json.getString("face"));
                        courseData.setNum(json.getString("num"));
                        courseData.setItemId(json.getInt("itemid"));
                        // Worked case: entries title A, c1, c2, c3, c4, title B, c5 give the rows
                        // A, [c1,c2,c3], [c4,null,null], B, [c5,null,null]. A title first flushes
                        // any partly filled row, so courses never cross a section.
                        if (courseData.getFid().equals("0")) {
                            if (count != 0) {
                                lineList.add(lineData);
                                count = 0;
                                lineData = new CourseData[3];
                            }
                            lineList.add(courseData.getName());
                        } else {
                            lineData[count++] = courseData;
                            if (count == 3) {
                                lineList.add(lineData);
                                count = 0;
                                lineData = new CourseData[3];
                            }
                        }
                    }
                    // Flushes the last partial row, e.g. two leftover courses become [c1,c2,null].
                    if (count != 0) lineList.add(lineData);
                    adapter.notifyDataSetChanged();
                    hasData = true;
                }
            } catch (JSONException e) {
                adapter.notifyDataSetChanged();
            }
        }

    }

}
