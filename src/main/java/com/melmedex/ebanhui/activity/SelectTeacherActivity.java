/*
 * Shows the teachers for a folder so the user can pick one to answer. onCreate sends k, the stored
 * room id and the launching intent's "fid" extra to the teacher endpoint. DoGetTeacherList appends
 * each returned teacher to dataList and refreshes the adapter. A row click hands the teacher's
 * name and id back to the caller through setResult and then finishes. Each row's face image comes
 * from a local file keyed by the MD5 of the face URL, or from GetImageFromHttp when no file is
 * found.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.data.EbhBaseAdapter;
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

public class SelectTeacherActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	ListView teacherListView;
	/**
	 * The list and its adapter are static, so every instance shares them. Each onCreate replaces
	 * both, so the task and getView work on the most recent instance's list.
	 */
	private static List<Teacher> dataList;
	private static TeacherListAdapter adapter;
	TextView teacherText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_teacher);
		new TopBar(this, "指定回答老师", true);
		teacherText = (TextView) findViewById(R.id.select_teacher_text);
		teacherListView = (ListView) findViewById(R.id.select_teacher_list);
		teacherListView.setOnItemClickListener(this);
		dataList = new ArrayList<Teacher>();
		adapter = new TeacherListAdapter(this, dataList);
		teacherListView.setAdapter(adapter);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
		params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(this)));
		params.add(new BasicNameValuePair("fid", getIntent().getStringExtra("fid")));
		new DoGetTeacherList(this, params, "https://i.eduroom.example/folder/teacher").execute();
	}

	class DoGetTeacherList extends DoHttpPostBase {
		public DoGetTeacherList(BaseActivity context, ArrayList<NameValuePair> params, String url) {
			super(context, params, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			LOG.D("selecet teacher", getResult());
			try {
				// The reply must be a JSON array of objects with tid, tname and face keys. An
				// empty array adds nothing but still hides the placeholder text.
				JSONArray array = new JSONArray(getResult());
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Teacher teacher = new Teacher();
					teacher.tid = json.getString("tid");
					teacher.name = json.getString("tname");
					teacher.face = json.getString("face");
					dataList.add(teacher);
				}
				// The adapter holds the same dataList, so notifying it is enough to show the
				// appended teachers.
				adapter.notifyDataSetChanged();
				// The placeholder text is hidden only after the whole array parses; it stays
				// visible on a parse error.
				teacherText.setVisibility(View.GONE);
			} catch (JSONException e) {
				// Teachers parsed before the error stay in dataList, but the adapter is not
				// notified of them.
				showMessage("error!!!");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the Teacher set on the row in getView.
		Teacher teacher = (Teacher) view.getTag();
		Intent intent = new Intent();
		intent.putExtra("name", teacher.name);
		intent.putExtra("id", teacher.tid);
		// The caller reads the extras "name" and "id" from the result intent.
		setResult(RESULT_OK, intent);
		finish();
	}

	class Teacher {
		public String tid;
		public String name;
		public String face;
	}

	class TeacherListAdapter extends EbhBaseAdapter<Teacher> {

		public TeacherListAdapter(BaseActivity context, List<Teacher> data) {
			super(context, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.item_select_list, null);
			Teacher teacher = dataList.get(position);
			ImageView teacherFace = (ImageView) view.findViewById(R.id.item_select_face);
			TextView teacherName = (TextView) view.findViewById(R.id.item_select_name);
			// The MD5 of the face URL is the cache key for both the file lookup and the download,
			// so the same URL maps to the same file.
			String key = SettingHelper.MD5(teacher.face);
			Bitmap bitmap = SettingHelper.getImageFromFile(getActivity(), key, 0);
			if (bitmap != null) {
				teacherFace.setImageBitmap(bitmap);
			} else {
				// On a miss, the URL, the key and the target ImageView are passed to
				// GetImageFromHttp, which runs as its own task.
				new GetImageFromHttp(getActivity(), teacher.face, true, key, teacherFace, null, 0).execute();
			}
			teacherName.setText(teacher.name);
			// onItemClick reads the Teacher back from this tag.
			view.setTag(teacher);
			return view;
		}
	}

}
