/*
 * Lets the user pick a course folder and returns the choice to the calling screen. setData posts
 * the key, room id and type 1, and DoGetCourseList fills the shared list, skipping entries whose
 * fid is "0". CourseListAdapter shows that flat list three courses per row, loading each icon from
 * a local file or over HTTP. A tap on a cell returns its name and fid as "name" and "id" with
 * RESULT_OK and finishes.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.data.CourseData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCourseActivity extends BaseActivity {
	ListView courseList;
	private CourseListAdapter adapter;
	private List<CourseData> courseDatas;
	/**
	 * Shown while loading and hidden only after a reply parses completely.
	 */
	View loadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_course);

		new TopBar(this, "选择课程", true);

		courseList = (ListView) findViewById(R.id.select_course_list);

		this.loadingText = findViewById(R.id.select_course_text);
		
		setData();
	}

	/**
	 * Builds a new empty list and adapter on each call, so any earlier rows are dropped.
	 */
	public void setData() {
		this.loadingText.setVisibility(View.VISIBLE);

		this.courseDatas = new ArrayList<CourseData>();
		this.adapter = new CourseListAdapter(this, courseDatas);
		courseList.setAdapter(adapter);
		courseList.setDividerHeight(0);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
		params.add(new BasicNameValuePair("rid", SettingHelper
				.getRoomID(this)));
		params.add(new BasicNameValuePair("type", 1 + ""));
		new DoGetCourseList(this, params, "https://api.school.example/folder").execute();
	}

	class DoGetCourseList extends DoHttpPostBase {
		public DoGetCourseList(BaseActivity context, ArrayList<NameValuePair> params,
				String urlString) {
			super(context, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LOG.D("ask:" + getResult());
			try {
				JSONArray jsonArray = new JSONArray(getResult());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Entries whose fid is "0" are left out of the list.
					if (!jsonObject.getString("fid").equals("0")) {
						CourseData data = new CourseData();
						data.setFid(jsonObject.getString("fid"));
						data.setName(jsonObject.getString("name"));
						data.setFace(jsonObject.getString("face"));
						data.setNum(jsonObject.getString("num"));
						// A missing or non-integer field throws and the catch does nothing; rows
						// added before it stay in the list, but the adapter is not notified and
						// the loading text stays visible.
						data.setItemId(jsonObject.getInt("itemid"));
						courseDatas.add(data);
					}
				}
				adapter.notifyDataSetChanged();
				loadingText.setVisibility(View.GONE);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Groups the flat course list into rows of three cells; each filled cell carries its
	 * CourseData as a tag for the click handler.
	 */
	class CourseListAdapter extends BaseAdapter implements View.OnClickListener {
		private SelectCourseActivity activity;
		private List<CourseData> courseDatas;

		public CourseListAdapter(SelectCourseActivity activity,
				List<CourseData> courseDatas) {
			super();
			this.activity = activity;
			this.courseDatas = courseDatas;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View view = getLayoutInflater()
					.inflate(R.layout.item_course_list, null);
			View[] itemViews = new View[] {
					view.findViewById(R.id.item_course_list_item1),
					view.findViewById(R.id.item_course_list_item2),
					view.findViewById(R.id.item_course_list_item3) };
			CourseData[] datas = getItem(position);
			for (int i = 0; i < 3; i++) {
				// Empty slots in a short last row are made INVISIBLE rather than GONE, so the
				// remaining cells keep their positions.
				if (datas[i] == null) {
					itemViews[i].setVisibility(View.INVISIBLE);
				} else {
					ImageView imageView = (ImageView) itemViews[i]
							.findViewById(R.id.item_course_list_icon);
					TextView textView = (TextView) itemViews[i]
							.findViewById(R.id.item_course_list_name);
					itemViews[i]
							.findViewById(R.id.item_course_list_pay_now)
							.setVisibility(View.GONE);
					String nameCourse = datas[i].getName() + "("
							+ datas[i].getNum() + ")";
					Bitmap bitmap = null;
					String photoUrl = datas[i].getFace();
					// Icons are cached under the MD5 of their URL; on a cache miss the placeholder
					// is shown and GetImageFromHttp is given the same file name and the ImageView
					// to fill.
					String photoFileName = SettingHelper.MD5(photoUrl);
					bitmap = SettingHelper.getImageFromFile(activity,
							photoFileName, 72);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						bitmap = BitmapFactory.decodeResource(
								activity.getResources(), R.drawable.nopic);
						bitmap.setDensity(72);
						imageView.setImageBitmap(bitmap);
						new GetImageFromHttp(activity, photoUrl, true,
								photoFileName, imageView, null, 72).execute();
					}
					textView.setText(nameCourse);
					itemViews[i].setTag(datas[i]);
					itemViews[i].setOnClickListener(this);
				}
			}
			return view;
		}

		@Override
		public int getCount() {
			// Rounds up to whole rows: 7 courses give 7 / 3 = 2 plus 1 = 3 rows, and 6 give
			// exactly 2.
			return courseDatas.size() % 3 == 0 ? courseDatas.size() / 3
					: courseDatas.size() / 3 + 1;
		}

		@Override
		public CourseData[] getItem(int position) {
			// Row 2 with 7 courses covers indices 6, 7 and 8; only index 6 exists, so slots 1 and
			// 2 stay null.
			CourseData[] datas = new CourseData[3];
			for (int i = 0; i < 3; i++) {
				if (position * 3 + i < courseDatas.size()) {
					datas[i] = courseDatas.get(position * 3 + i);
				}
			}
			return datas;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onClick(View v) {
			// The tag was set in getView only on filled cells, so every clicked cell carries its
			// CourseData.
			CourseData data = (CourseData)v.getTag();
			Intent intent = new Intent();
			intent.putExtra("name", data.getName());
			intent.putExtra("id", data.getFid());
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}
	}
}
