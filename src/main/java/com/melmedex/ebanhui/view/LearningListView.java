/*
 * Loads the courses of one type in a single request and lays them out for CourseAdapter as a mixed
 * list: String headings and rows of up to three courses. setData clears the list and starts a new
 * request. The activity's loading indicator is shown until the response is handled. hasData is set
 * once a non-empty response has been laid out; resetData clears it and then reloads.
 */
package com.melmedex.ebanhui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.data.CourseData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearningListView extends BasePageView{
	int type;
	View emptyView;

	CourseData.CourseAdapter adapter;
	/**
	 * Holds either a String heading or a CourseData[3] row, whose unused slots stay null, so the
	 * adapter has to handle both kinds and nulls.
	 */
	List<Object> lineList;
	ListView learningList;
	
	boolean hasData;
	DoGetCourseList doGetCourseList;

	public LearningListView(BaseActivity activity, int type) {
		super(activity);
		this.type = type;
		// 初始化视图
		thisView = activity.getLayoutInflater().inflate(R.layout.page_simple_list, null);
		learningList = (ListView) thisView.findViewById(R.id.simple_list);
		emptyView = thisView.findViewById(R.id.simple_list_empty);
		// With no dividers and a selector drawable that draws nothing, touched rows show no
		// highlight.
		learningList.setDividerHeight(0);
		
		//初始化逻辑
		lineList = new ArrayList<Object>();
		adapter = new CourseData.CourseAdapter(activity, lineList);
		learningList.setAdapter(adapter);
		learningList.setSelector(new Drawable() {	
			@Override
			public void setColorFilter(ColorFilter cf) {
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
	}

	@Override
	public void setData() {
		// Turned off again in onPostExecute, on the empty path as well as at the end.
		activity.showLoading(true);
		// Cleared and redrawn before the request, so the previous rows disappear while loading.
		lineList.clear();
		adapter.notifyDataSetChanged();
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(activity)));
		params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(activity)));
		params.add(new BasicNameValuePair("type", type + ""));
		// An earlier request still running is cancelled, so its rows are not added to these too.
		if (doGetCourseList != null) doGetCourseList.cancel(true);
		doGetCourseList = new DoGetCourseList(activity, params, "https://school.example/folder");
		doGetCourseList.execute();
	}
	
	public void resetData() {
		// hasData is the only thing this adds over setData, which clears lineList itself.
		hasData = false;
		lineList.clear();
		setData();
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
				JSONArray json = new JSONArray(getResult());
				if (json.length() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					activity.showLoading(false);
					return;
				}else {
					emptyView.setVisibility(View.GONE);
					
					// 课程每三个一行，fid为"0"的是分类标题
					CourseData[] lineData = new CourseData[3];
					int count = 0;
					// Example with fids 0,a,a,a,a,0,a: the result is heading, [c1,c2,c3],
					// [c4,null,null], heading, [c5,null,null].
					for (int i = 0; i < json.length(); i++) {
						JSONObject courseObj = json.getJSONObject(i);
						CourseData data = new CourseData();
						data.setFid(courseObj.getString("fid"));
						data.setName(courseObj.getString("name"));
						data.setFace(courseObj.getString("face"));
						data.setNum(courseObj.getString("num"));
						data.setItemId(courseObj.getInt("itemid"));
						
						if (data.getFid().equals("0")) {
							// A heading closes any part-filled row so that courses under different
							// headings never share a row.
							if (count != 0) {
								lineList.add(lineData);
								lineData = new CourseData[3];
								count = 0;
							}
							lineList.add(data.getName());
						}else {
							lineData[count++] = data;
							if (count == 3) {
								lineList.add(lineData);
								lineData = new CourseData[3];
								count = 0;
							}
						}
					}
					// Flushes a last row holding one or two courses, which would otherwise be
					// dropped.
					if (count != 0) {
						lineList.add(lineData);
					}
					adapter.notifyDataSetChanged();
					hasData = true;
				}
			} catch (JSONException e) {
				adapter.notifyDataSetChanged();
			}
			activity.showLoading(false);
		}
	}
}
