/*
 * Shows a paged list of homework entries of one type, loaded over POST and shown through a shared
 * list that both the adapter and the ListViewHelper hold. The helper calls back into onRefresh and
 * onGetMore. Each of these sets the page number and the helper's inUpdate, hasMore and
 * isGettingMore flags before calling getData. getData cancels any request still running and starts
 * a new one. When the response arrives, parsed rows are appended to that shared list and the flags
 * are released. Tapping a row opens the detail activity for that entry's eid.
 */
package com.melmedex.ebanhui.view;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.HomeworkDetailActivity;
import com.melmedex.ebanhui.data.HomeworkData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.ListViewHelper;
import com.melmedex.ebanhui.util.SettingHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkListView extends BasePageView implements
		AdapterView.OnItemClickListener, ListViewHelper.OnListViewUpdateListener {
	/**
	 * Built over the same dataList as listViewHelper, so rows appended by the request show only
	 * after notifyDataSetChanged.
	 */
	HomeworkData.HomeworkAdapter adapter;
	List<HomeworkData> dataList;
	ListView homeworkList;
	LayoutAnimationController controller;

	DoGetHomeworkList doGetHomeworkList;
	ListViewHelper listViewHelper;
	/**
	 * Page number sent with each request: set to 1 by onRefresh, raised by one per get-more, and
	 * lowered again when a get-more fails.
	 */
	int pageNow;
	int positionNow;
	/**
	 * Sent as the request's "type" parameter and passed on to the detail activity; HomeworkView
	 * creates lists with 1, 2 and 3.
	 */
	int type;
	View emptyView;

	public HomeworkListView(BaseActivity activity, int type) {
		super(activity);
		this.type = type;
		// 初始化视图
		thisView = activity.getLayoutInflater().inflate(R.layout.page_simple_list, null);
		homeworkList = (ListView) thisView.findViewById(R.id.simple_list);
		emptyView = thisView.findViewById(R.id.simple_list_empty);

		// 初始化数据
		dataList = new ArrayList<HomeworkData>();
		adapter = new HomeworkData.HomeworkAdapter(activity, dataList);
		homeworkList.setAdapter(adapter);
		homeworkList.setOnItemClickListener(this);

		listViewHelper = new ListViewHelper(homeworkList, dataList);
		listViewHelper.setOnUpdateListener(this);

		// Every row slides in from 1200 px right of its place to 0 over 400 ms. A delay of 1.0 is
		// one full duration per row, so row 0 starts at 0 ms and row 2 at 800 ms.
		AnimationSet set = new AnimationSet(false);

		Animation animation = new TranslateAnimation(
				1200f, 0.0f,
				0.0f, 0.0f
				);
		animation.setDuration(400);
		set.addAnimation(animation);

		controller = new LayoutAnimationController(
				set, 1.0f
				);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the row's HomeworkData from the view tag, not from dataList, so the adapter must
		// have set each row view's tag to its item.
		HomeworkData data = (HomeworkData) view.getTag();
		
		Intent intent = new Intent(activity, HomeworkDetailActivity.class);
		intent.putExtra("title", data.getTitle());
		intent.putExtra("type", type);
		intent.putExtra("eid", data.getEid());
		// The outcome comes back through the activity's onActivityResult with this request code.
		activity.startActivityForResult(intent, 301989888);
	}

	@Override
	public void setData() {
		// Only delegates to the helper; this view reacts through the listener callbacks registered
		// in the constructor.
		listViewHelper.refresh();
	}

	@Override
	public void onRefresh() {
		// Old rows are cleared and redrawn before the request starts, so nothing stale stays on
		// screen while page 1 loads. inUpdate makes onGetMore refuse while this load runs, and
		// hasMore is reopened after any earlier end of list.
		pageNow = 1;
		dataList.clear();
		adapter.notifyDataSetChanged();
		listViewHelper.inUpdate = true;
		listViewHelper.hasMore = true;
		listViewHelper.isGettingMore = false;
		LOG.D("DoGetHomeworkList", "refresh");
		getData();
	}

	@Override
	public void onGetMore() {
		// No second page while a request is in flight, and none after an empty page has marked the
		// end.
		if (!listViewHelper.inUpdate && listViewHelper.hasMore) {
			pageNow ++;
			listViewHelper.inUpdate = true;
			listViewHelper.isGettingMore = true;
			LOG.D("DoGetHomeworkList", "get more");
			getData();
		}
	}

	public void getData() {
		// Cancelling first stops two responses from both appending to dataList, as when a refresh
		// starts during a get-more.
		if (doGetHomeworkList !=null) {
			doGetHomeworkList.cancel(true);
			doGetHomeworkList = null;
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(activity)));
		params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(activity)));
		params.add(new BasicNameValuePair("page", pageNow + ""));
		params.add(new BasicNameValuePair("type", type + ""));
		doGetHomeworkList = new DoGetHomeworkList(
				activity, params, "https://school.example/exam");

		doGetHomeworkList.execute();
	}

	class DoGetHomeworkList extends DoHttpPostBase {
		public DoGetHomeworkList(BaseActivity activity,
				ArrayList<NameValuePair> params, String url) {
			super(activity, params, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isSucceed()) {
				try {
					// An empty array ends the list. On a get-more it brings only a message; on
					// page 1 the empty view is shown instead.
					JSONArray json = new JSONArray(getResult());
					if (json.length() == 0) {
						listViewHelper.hasMore = false;
						if (listViewHelper.isGettingMore) {
							activity.showMessage("没有更多");
						}else {
							emptyView.setVisibility(View.VISIBLE);
						}
					}else {
						emptyView.setVisibility(View.GONE);
						for (int i = 0; i < json.length(); i++) {
							JSONObject homeworkObject = json.getJSONObject(i);
							HomeworkData homeworkData = new HomeworkData();
							// getString throws JSONException on a missing key, which stops the
							// loop. Rows already added from this page stay in the list.
							homeworkData.setEid(homeworkObject.getString("eid"));
							homeworkData.setTitle(homeworkObject.getString("title"));
							homeworkData.setTname(homeworkObject.getString("tname"));
							homeworkData.setAdate(homeworkObject.getString("adate"));
							homeworkData.setDate(homeworkObject.getString("date"));
							homeworkData.setUsetime(homeworkObject.getString("usetime"));
							homeworkData.setScore(homeworkObject.getString("score"));
							homeworkData.setTotalscore(homeworkObject.getString("totalscore"));
							homeworkData.setAnswercount(homeworkObject.getString("answercount"));
							homeworkData.setFace(homeworkObject.getString("face"));
							dataList.add(homeworkData);
						}
						// Set before notifyDataSetChanged so the rows laid out by it play the
						// slide-in.
						homeworkList.setLayoutAnimation(controller);
						adapter.notifyDataSetChanged();
						// Any non-empty page keeps hasMore true, so the end is found only by an
						// empty page. Three full pages therefore take four requests.
						listViewHelper.hasMore = true;
					}
				} catch (JSONException e) {
					adapter.notifyDataSetChanged();
				}

				// The flags are cleared before the check below so the next load is not refused by
				// the inUpdate guard.
				listViewHelper.inUpdate = false;
				listViewHelper.isGettingMore = false;
				// If the last item is also the last visible row, the list does not fill the
				// screen, so the next page is fetched at once. For example, with 5 rows all
				// visible, position 4 equals 5 - 1 and triggers it.
				if ((homeworkList.getLastVisiblePosition() == dataList
						.size() - 1) && listViewHelper.hasMore) {
					LOG.D("DoGetHomeworkList", "check get more");
					listViewHelper.getMore();
				}
			}else {
				// On failure the list is redrawn as it stands, which may be empty after onRefresh.
				// The flags are released so a retry can run, and a failed get-more asks for its page again.
				adapter.notifyDataSetChanged();
				if (listViewHelper.isGettingMore) pageNow--;
				listViewHelper.inUpdate = false;
				listViewHelper.isGettingMore = false;
			}
		}
	}
}
