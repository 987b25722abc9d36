/*
 * Shows one homework category as a paged list, where type 1, 2 or 3 matches one of the three tabs.
 * ListViewHelper calls onRefresh to reload from page 1 and onGetMore to append the next page. Both
 * set its flags and call getData, which cancels any request in flight and posts the page and type.
 * DoGetHomeworkList then appends the parsed items, updates hasMore and clears inUpdate. Tapping
 * another tab asks NewHomeActivity to switch pages, and tapping a row opens the detail screen.
 */
package com.melmedex.ebanhui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.HomeworkDetailActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.data.HomeworkData;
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

public class HomeworkFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		ListViewHelper.OnListViewUpdateListener, View.OnClickListener {

	NewHomeActivity homeActivity;
	int type;
	int pageNow;
	int positionNow;
	List<HomeworkData> dataList;
	HomeworkData.HomeworkAdapter adapter;
	ListViewHelper listViewHelper;

	DoGetHomeworkList doGetHomeworkList;

	PageSimpleTab pageSimpleTab;

	ListView homeworkList;
	View emptyView;
	LayoutAnimationController controller;

	@SuppressWarnings("deprecation")
	public HomeworkFragment(BaseActivity baseActivity, int type) {
		super(baseActivity);
		this.homeActivity = (NewHomeActivity) baseActivity;
		this.type = type;

		AnimationSet set = new AnimationSet(false);
		TranslateAnimation animation = new TranslateAnimation(SettingHelper.getScreamWidth(), 0, 0, 0);
		animation.setDuration(500);
		set.addAnimation(animation);
		controller = new LayoutAnimationController(set, 0.25f);
	}

	public HomeworkFragment() {
		// The no-argument form passes a null activity and defaults to type 1. onAttach and
		// onCreateView later fill in the real activity.
		this(null, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reassigned here because the constructor may have received null. By this point onAttach
		// has set the base activity.
		homeActivity = (NewHomeActivity) getBaseActivity();
		View thisView = inflater.inflate(R.layout.fragment_homework, container, false);

		pageSimpleTab = new PageSimpleTab(thisView.findViewById(R.id.page_simple_tab));
		pageSimpleTab.setTitles(new String[] { "做作业", "已做作业", "草稿箱" });
		// Tabs are zero-based while type starts at 1, so type 2 selects the second tab.
		pageSimpleTab.select(type - 1);
		pageSimpleTab.setOnTitleClickListener(this);

		homeworkList = (ListView) thisView.findViewById(R.id.simple_list);

		emptyView = thisView.findViewById(R.id.simple_list_empty);

		dataList = new ArrayList<HomeworkData>();
		adapter = new HomeworkData.HomeworkAdapter(homeActivity, dataList);
		homeworkList.setAdapter(adapter);
		homeworkList.setOnItemClickListener(this);

		homeworkList.setLayoutAnimation(controller);
		listViewHelper = new ListViewHelper(homeworkList, dataList);
		listViewHelper.setOnUpdateListener(this);
		listViewHelper.refresh();

		return thisView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This relies on the adapter having set each row's tag to its HomeworkData; any other tag
		// makes the cast fail.
		HomeworkData data = (HomeworkData) view.getTag();
		Intent intent = new Intent(homeActivity, HomeworkDetailActivity.class);
		intent.putExtra("title", data.getTitle());
		intent.putExtra("type", type);
		intent.putExtra("eid", data.getEid());
		homeActivity.startActivityForResult(intent, 301989888);
	}

	@Override
	public void refresh() {
		super.refresh();
		listViewHelper.refresh();
	}

	@Override
	public void onRefresh() {
		// A call made while a request is running is ignored, so a refresh never mixes with a page
		// that is still arriving.
		if (!listViewHelper.inUpdate) {
			pageNow = 1;
			dataList.clear();
			adapter.notifyDataSetChanged();
			listViewHelper.inUpdate = true;
			listViewHelper.hasMore = true;
			listViewHelper.isGettingMore = false;
			LOG.D("DoGetHomeworkList", "refresh");
			getData();
		}
	}

	@Override
	public void onGetMore() {
		// pageNow is advanced before the request. If the request fails, onPostExecute decrements
		// it again.
		if (!listViewHelper.inUpdate && listViewHelper.hasMore) {
			pageNow++;
			listViewHelper.inUpdate = true;
			listViewHelper.isGettingMore = true;
			LOG.D("DoGetHomeworkList", "get more");
			getData();
		}
	}

	public void getData() {
		// Only the latest request may deliver results, because its response is added straight to
		// dataList.
		if (doGetHomeworkList != null) {
			doGetHomeworkList.cancel(true);
			doGetHomeworkList = null;
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(homeActivity)));
		params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(homeActivity)));
		params.add(new BasicNameValuePair("page", "" + pageNow));
		params.add(new BasicNameValuePair("type", "" + type));
		doGetHomeworkList = new DoGetHomeworkList(homeActivity, params, "https://i.school-portal.example/exam");
		doGetHomeworkList.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page_simple_tab_title1:
			// Tapping the current tab reloads it, and tapping any other tab passes that tab's
			// zero-based index to the activity.
			if (type == 1) {
				listViewHelper.refresh();
			} else {
				homeActivity.setHomeworkIndex(0);
			}
			break;
		case R.id.page_simple_tab_title2:
			if (type == 2) {
				listViewHelper.refresh();
			} else {
				homeActivity.setHomeworkIndex(1);
			}
			break;
		case R.id.page_simple_tab_title3:
			if (type == 3) {
				listViewHelper.refresh();
			} else {
				homeActivity.setHomeworkIndex(2);
			}
			break;

		default:
			break;
		}
	}

	class DoGetHomeworkList extends DoHttpPostBase {

		public DoGetHomeworkList(BaseActivity activity, ArrayList<NameValuePair> nameValuePairs, String url) {
			super(activity, nameValuePairs, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isSucceed()) {
				try {
					// Each element must carry all ten keys. getString throws JSONException on a
					// missing key, and the catch below handles it.
					JSONArray array = new JSONArray(getResult());
					if (array.length() != 0) {
						emptyView.setVisibility(View.GONE);
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							HomeworkData data = new HomeworkData();
							data.setEid(object.getString("eid"));
							data.setTitle(object.getString("title"));
							data.setTname(object.getString("tname"));
							data.setAdate(object.getString("adate"));
							data.setDate(object.getString("date"));
							data.setUsetime(object.getString("usetime"));
							data.setScore(object.getString("score"));
							data.setTotalscore(object.getString("totalscore"));
							data.setAnswercount(object.getString("answercount"));
							data.setFace(object.getString("face"));
							dataList.add(data);
						}
						homeworkList.setLayoutAnimation(controller);
						adapter.notifyDataSetChanged();
						listViewHelper.hasMore = true;
					} else {
						// An empty page ends paging. The empty view appears only when the first
						// page is empty; during a get-more a toast is shown instead.
						listViewHelper.hasMore = false;
						if (listViewHelper.isGettingMore) {
							SettingHelper.showMessage("没有更多");
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					// Items parsed before the failing element stay in dataList and are shown,
					// while hasMore keeps its earlier value.
					adapter.notifyDataSetChanged();
				}
				listViewHelper.inUpdate = false;
				listViewHelper.isGettingMore = false;
				// If the last item is already on screen, the list cannot scroll to trigger
				// loading, so the next page is fetched at once. Example: 5 items that all fit on
				// screen, with hasMore true, request page 2 immediately.
				if (homeworkList.getLastVisiblePosition() == dataList.size() - 1 && listViewHelper.hasMore) {
					LOG.D("DoGetHomeworkList", "check get more");
					listViewHelper.getMore();
				}
			} else {
				adapter.notifyDataSetChanged();
				// Undoes the increment from onGetMore. If page 3 fails, pageNow returns to 2, so
				// the next attempt asks for page 3 again.
				if (listViewHelper.isGettingMore) pageNow--;
				listViewHelper.inUpdate = false;
				listViewHelper.isGettingMore = false;
			}
		}

	}
}
