/*
 * Holds one courseware record (title, length, last play time, first and last study dates, id, file
 * type) and lists them. The adapter always inflates the same row layout and has no "more" or
 * "empty" marker rows. It joins the time fields and the date fields into two labelled lines. Each
 * row is tagged with its CoursewareData so that a click handler can read the record back.
 */
package com.melmedex.ebanhui.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;

import java.util.List;

public class CoursewareData {
	private String ctime;
	private String filetype;
	private String id;
	private String lastdate;
	private String ltime;
	private String startdate;
	private String title;

	public void setLtime(String ltime) {
		this.ltime = ltime;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastdate(String lastdate) {
		this.lastdate = lastdate;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCtime() {
		return ctime;
	}

	public String getLtime() {
		return ltime;
	}

	public String getId() {
		return id;
	}

	public String getLastdate() {
		return lastdate;
	}

	public String getFiletype() {
		return filetype;
	}

	public String getStartdate() {
		return startdate;
	}

	public String getTitle() {
		return title;
	}

	public static class CoursewareAdapter extends EbhBaseAdapter<CoursewareData> {

		public CoursewareAdapter(BaseActivity activity, List<CoursewareData> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call; convertView is not reused.
			convertView = activity.getLayoutInflater().inflate(R.layout.item_courseware_list, null);
			CoursewareData data = list.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.item_courseware_list_title);
			TextView time = (TextView) convertView.findViewById(R.id.item_courseware_list_time);
			TextView date = (TextView) convertView.findViewById(R.id.item_courseware_list_date);
			title.setText(data.getTitle());
			// Length and last play time share one line, separated by a slash; a null field prints
			// as "null".
			time.setText("课件时长：" + data.getCtime() + "/上次：" + data.getLtime());
			date.setText("首次学习：" + data.getStartdate() + "/上次：" + data.getLastdate());
			// The tag is the data object itself, not the position as in the catalog adapter.
			convertView.setTag(data);
			return convertView;
		}

	}
}
