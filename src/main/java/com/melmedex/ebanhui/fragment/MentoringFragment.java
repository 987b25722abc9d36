/*
 * Pages through a list of questions for one type, under a tab bar whose first two titles switch
 * lists and whose third opens MentoringEditActivity. ListViewHelper has this fragment as its
 * update listener. onRefresh restarts at page 1 and onGetMore requests the next page; both go
 * through getData, which cancels any running DoGetMentoringList and posts k, rid, page and type.
 * onPostExecute appends rows to dataList, which the adapter and helper share. It then resets the
 * helper's inUpdate, isGettingMore and hasMore flags, which keep loads from overlapping.
 */
package com.melmedex.ebanhui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.MentoringDetailActivity;
import com.melmedex.ebanhui.activity.MentoringEditActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.data.MentoringData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.ListViewHelper;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.PageSimpleTab;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MentoringFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, ListViewHelper.OnListViewUpdateListener, View.OnClickListener {

    ListView mentoringList;
    View emptyView;

    NewHomeActivity homeActivity;
    List<MentoringData> dataList;
    MentoringData.MentoringAdapter adapter;
    DoGetMentoringList doGetMentoringList;
    ListViewHelper listViewHelper;

    int type;
    /**
     * Page number sent to the server. onRefresh sets it to 1, onGetMore raises it before the
     * request, and a failed get-more lowers it again.
     */
    int pageNow;


    LayoutAnimationController controller;

    PageSimpleTab pageSimpleTab;

    public MentoringFragment(BaseActivity activity, int type) {
        super(activity);
        this.homeActivity = (NewHomeActivity) activity;
        this.type = type;

        // Each row slides horizontally from one screen width to its place in 500 ms. The 0.25
        // delay staggers rows by a quarter of that, so row n starts n × 125 ms after the first.
        AnimationSet set = new AnimationSet(false);
        Animation animation = new TranslateAnimation(
                SettingHelper.getScreamWidth(), 0, 0, 0);
        animation.setDuration(500);
        set.addAnimation(animation);

        controller = new LayoutAnimationController(set, 0.25f);
    }

    public MentoringFragment() {
        // Uses type 1, which marks the first title.
        this(null, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        homeActivity = (NewHomeActivity) getBaseActivity();
        View thisView = inflater
                .inflate(R.layout.fragment_mentoring, container, false);

        pageSimpleTab = new PageSimpleTab(thisView.findViewById(R.id.page_simple_tab));
        pageSimpleTab.setTitles(new String[]{"我的问题", "所有问题", "提问"});

        // Only types 1 and 0 mark a title (the first and the second); any other type leaves no
        // title marked.
        if (type == 1) pageSimpleTab.select(0);
        if (type == 0) pageSimpleTab.select(1);
        pageSimpleTab.setOnTitleClickListener(this);

        mentoringList = (ListView) thisView.findViewById(R.id.simple_list);
        emptyView = thisView.findViewById(R.id.simple_list_empty);

        dataList = new ArrayList<MentoringData>();
        adapter = new MentoringData.MentoringAdapter(homeActivity, dataList);
        mentoringList.setAdapter(adapter);
        mentoringList.setOnItemClickListener(this);
        listViewHelper = new ListViewHelper(mentoringList, dataList);
        listViewHelper.setOnUpdateListener(this);

        mentoringList.setLayoutAnimation(controller);
        // Starts the first load through the helper, after the list, adapter and listener are all
        // wired.
        listViewHelper.refresh();
        return thisView;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        // The question's qid is the only extra passed. A RESULT_OK reply makes onActivityResult
        // reload the whole list.
        String qid = dataList.get(index).getQid();
        Intent intent = new Intent(homeActivity, MentoringDetailActivity.class);
        intent.putExtra("qid", qid);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
    }

    /*
     * 获取更多
     */
    @Override
    public void onGetMore() {
        // Ignored while a load is running, or after a page came back empty or failed to parse, so
        // a page is not requested twice or past the end.
        if (listViewHelper.inUpdate || !listViewHelper.hasMore) {
            return;
        }
        pageNow++;
        listViewHelper.inUpdate = true;
        listViewHelper.isGettingMore = true;
        getData();
    }

    public void getData() {
        if (doGetMentoringList != null) {
            doGetMentoringList.cancel(true);
            doGetMentoringList = null;
        }

        // Stops any slide-in still running before the rows change. The controller was set on the
        // list in onCreateView, so getLayoutAnimation has a value here.
        mentoringList.getLayoutAnimation().getAnimation().cancel();
        // 执行Post操作
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("k", SettingHelper.getK(homeActivity)));
        params.add(new BasicNameValuePair("rid", SettingHelper
                .getRoomID(homeActivity)));
        params.add(new BasicNameValuePair("page", pageNow + ""));
        params.add(new BasicNameValuePair("type", type + ""));

        doGetMentoringList = new DoGetMentoringList(homeActivity, params,
                "https://i.learning.example/ask");
        doGetMentoringList.execute();
    }

    @Override
    public void onRefresh() {
        if (listViewHelper.inUpdate) {
            return;
        }
        // Resets paging before clearing, e.g. after page 3 the next request is page 1 again.
        // hasMore is set back to true so paging can resume after an earlier end.
        pageNow = 1;
        dataList.clear();
        adapter.notifyDataSetChanged();
        listViewHelper.inUpdate = true;
        listViewHelper.hasMore = true;
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_simple_tab_title1:
                // The title matching the current type reloads in place; the other title hands
                // index 0 or 1 to setMentoringIndex.
                if (type == 1) {
                    listViewHelper.refresh();
                } else {
                    homeActivity.setMentoringIndex(0);
                }
                break;
            case R.id.page_simple_tab_title2:
                if (type == 0) {
                    listViewHelper.refresh();
                } else {
                    homeActivity.setMentoringIndex(1);
                }
                break;
            case R.id.page_simple_tab_title3:
                Intent intent = new Intent(homeActivity, MentoringEditActivity.class);
                // Started from the home activity rather than this fragment, with its own fixed
                // request code.
                homeActivity.startActivityForResult(intent, 285212678);
                break;
            default:
                break;
        }
    }

    class DoGetMentoringList extends DoHttpPostBase {

        public DoGetMentoringList(BaseActivity activity,
                                  ArrayList<NameValuePair> params, String url) {
            super(activity, params, url);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LOG.D("JSONException", getResult());
            // Only a successful request is parsed; otherwise the else branch undoes the page step.
            if (isSucceed()) {
                try {
                    JSONArray array = new JSONArray(getResult());
                    if (array.length() == 0) {
                        listViewHelper.hasMore = false;
                        // An empty page ends paging. During get-more it only shows a message and
                        // keeps the loaded rows. On a refresh the list is already empty, so the
                        // empty view is shown instead.
                        if (listViewHelper.isGettingMore) {
                            SettingHelper.showMessage("没有更多");
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        emptyView.setVisibility(View.GONE);

                        JSONObject json = null;
                        MentoringData data = null;

                        for (int i = 0; i < array.length(); i++) {
                            json = array.getJSONObject(i);

                            data = new MentoringData();

                            data.setQid(json.getString("qid"));
                            data.setTitle(json.getString("title"));
                            data.setAuthor(json.getString("author"));
                            data.setCatname(json.getString("catname"));
                            data.setDate(json.getString("date"));
                            data.setAnswerdate(json.getString("answerdate"));
                            data.setAnswercount(json.getString("answercount"));
                            data.setHasbest(json.getInt("hasbest") == 1);
                            data.setFace(json.getString("face"));

                            dataList.add(data);
                        }
                        // Setting the controller again makes the list animate its rows on the next
                        // layout pass.
                        mentoringList.setLayoutAnimation(controller);
                        adapter.notifyDataSetChanged();
                        listViewHelper.hasMore = true;
                    }
                } catch (JSONException e) {
                    adapter.notifyDataSetChanged();
                    SettingHelper.showMessage(getResult());
                    listViewHelper.hasMore = false;
                }
                listViewHelper.inUpdate = false;
                listViewHelper.isGettingMore = false;
                if (listViewHelper.hasMore) {
                    // load the next page at once if the list still fits on screen
                    mentoringList.post(new Runnable() {
                        @Override
                        public void run() {
                            // The last visible position equals the last index only when every row
                            // fits on screen. For example, 5 rows on a screen with room for 8
                            // would trigger page 2.
                            if (mentoringList.getLastVisiblePosition() == dataList.size() - 1) {
                                listViewHelper.getMore();
                            }
                        }
                    });
                }
            } else {
                adapter.notifyDataSetChanged();
                // Worked case: a get-more request for page 3 fails, so pageNow returns to 2 and
                // the next onGetMore asks for page 3 again. hasMore is left as it was.
                if (listViewHelper.isGettingMore) pageNow--;
                listViewHelper.inUpdate = false;
                listViewHelper.isGettingMore = false;
            }
        }

    }
}
