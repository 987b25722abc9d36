/*
 * Shows a paged list of notices fetched by HTTP POST and opens a detail screen for a tapped
 * notice. The list callbacks onRefresh and onGetMore, registered with ListViewHelper, set the page
 * number and the helper's inUpdate, hasMore and isGettingMore flags, then call getData to send the
 * request. DoGetNoticeList parses the reply, appends rows to dataList and clears the busy flags.
 * dataList is one list instance shared by the adapter and the helper, so additions and clears are
 * seen by both.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.data.NoticeData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.ListViewHelper;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知列表
 */
public class NoticeListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, ListViewHelper.OnListViewUpdateListener {
	ListView listView;
	TopBar topBar;
	BottomBar bottomBar;
	View emptyView;

	List<NoticeData> dataList;
	NoticeData.NoticeAdapter adapter;
	ListViewHelper listViewHelper;

	/**
	 * Page number sent as "page"; onRefresh resets it to 1 and onGetMore adds one before each
	 * request.
	 */
	int pageNow;
	/**
	 * The request in flight, kept so getData can cancel it before starting another.
	 */
	DoGetNoticeList doGetNoticeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_list);
		topBar = new TopBar(this, "通知", true);
		bottomBar = new BottomBar(this);
		bottomBar.setCount(null);
		bottomBar.setSelectedItem(3);

		listView = (ListView) findViewById(R.id.notice_list);
		emptyView = findViewById(R.id.notice_list_empty);
		dataList = new ArrayList<NoticeData>();
		adapter = new NoticeData.NoticeAdapter(this, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The helper gets the same dataList instance as the adapter, so its checks see the rows
		// appended by DoGetNoticeList.
		listViewHelper = new ListViewHelper(listView, dataList);
		listViewHelper.setOnUpdateListener(this);
		listViewHelper.refresh();
	}

	class DoGetNoticeList extends DoHttpPostBase {
		public DoGetNoticeList(BaseActivity context, ArrayList<NameValuePair> params,
				String urlString) {
			super(context, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// The reply must be a JSON array; anything else throws, is only logged, and leaves
				// the list and hasMore as they were.
				JSONArray jsonArray = new JSONArray(getResult());
				if (jsonArray.length() != 0) {
					emptyView.setVisibility(View.GONE);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						NoticeData data = new NoticeData();
						data.setId(jsonObject.getString("id"));
						data.setTitle(jsonObject.getString("title"));
						data.setDate(jsonObject.getString("date"));
						data.setAuthor(jsonObject.getString("author"));

						// Rows are appended, so pages accumulate; only onRefresh clears the list
						// before page 1.
						dataList.add(data);
					}
					adapter.notifyDataSetChanged();
					// Any non-empty page keeps paging open; only an empty page ends it.
					listViewHelper.hasMore = true;
				} else {
					listViewHelper.hasMore = false;
					// An empty page while getting more shows a "no more" message, while an empty
					// first page shows the empty view instead.
					if (listViewHelper.isGettingMore) {
						showMessage("没有更多");
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The flags are cleared even after a parse failure; otherwise onRefresh and onGetMore
			// would ignore every later call.
			listViewHelper.inUpdate = false;
			listViewHelper.isGettingMore = false;
			if (listViewHelper.hasMore) {
				// Posted so the check runs after the list lays out the new rows: with 5 rows that
				// all fit, the last visible position is 4, equal to size 5 minus 1, so the next
				// page loads automatically until the screen is filled.
				listView.post(new Runnable() {
					@Override
					public void run() {
						if (listView.getLastVisiblePosition() == dataList
								.size() - 1) {
							listViewHelper.getMore();
						}
					}
				});
			}
		}
	}

	public void getData() {
		// Cancels any request still running before a new page is requested.
		if (doGetNoticeList != null) {
			doGetNoticeList.cancel(true);
			doGetNoticeList = null;
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
		params.add(new BasicNameValuePair("rid", SettingHelper
				.getRoomID(this)));
		params.add(new BasicNameValuePair("page", pageNow + ""));
		doGetNoticeList = new DoGetNoticeList(this, params, "https://api.school.example/notice");
		doGetNoticeList.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, NoticeDetailActivity.class);
		intent.putExtra("id", dataList.get(position).getId());
		intent.putExtra("title", dataList.get(position).getTitle());
		// Date and author are joined into one "other" text for the detail screen.
		intent.putExtra("other", "发布时间："
				+ dataList.get(position).getDate() + " 发布人："
				+ dataList.get(position).getAuthor());
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// Ignored while a request is running; otherwise restarts at page 1 with an emptied list
		// and paging reopened.
		if (!listViewHelper.inUpdate) {
			pageNow = 1;
			dataList.clear();
			listViewHelper.inUpdate = true;
			listViewHelper.hasMore = true;
			getData();
		}
	}

	@Override
	public void onGetMore() {
		// Runs only when idle and the last page was not empty.
		if (!listViewHelper.inUpdate && listViewHelper.hasMore) {
			pageNow++;
			listViewHelper.inUpdate = true;
			listViewHelper.isGettingMore = true;
			getData();
		}
	}

	@Override
	public void finish() {
		showMessage(null);
		super.finish();
	}
}
