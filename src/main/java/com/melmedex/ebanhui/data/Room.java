/*
 * Holds one room's id, name, summary, avatar URL, end date and status, filled in through setters.
 * RoomAdapter turns a list of rooms into rows showing the avatar, name and formatted end date. It
 * stores the Room itself as the row tag so that click handlers can read it back.
 */
package com.melmedex.ebanhui.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.http.GetImageFromHttp;

import java.util.List;

public class Room {

	private String id;
	private String name;
	private String summary;
	private String faceUrl;
	private String endDate;

	private int status;

	public static class RoomAdapter extends EbhBaseAdapter<Room> {

		public RoomAdapter(BaseActivity activity, List<Room> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(activity).inflate(R.layout.item_room_list, null);

			ImageView icon = (ImageView) view.findViewById(R.id.item_room_list_icon);
			TextView name = (TextView) view.findViewById(R.id.item_room_list_name);
			TextView date = (TextView) view.findViewById(R.id.item_room_list_enddate);

			// getItem comes from EbhBaseAdapter and is used here instead of indexing the list
			// directly.
			Room data = getItem(position);

			// The nested class reads the private faceUrl field directly, which Java allows inside
			// the enclosing class. The image arrives asynchronously.
			new GetImageFromHttp(activity, data.faceUrl, false, null, icon, null, -1).execute();
			name.setText(data.getName());
			// The room_date string resource is a format pattern that receives the end date as its
			// argument.
			date.setText(String.format(activity.getResources().getString(R.string.room_date), data.getEndDate()));
			// The whole Room object is stored as the tag, unlike NoticeAdapter, which stores the
			// position.
			view.setTag(data);
			return view;
		}
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSummary() {
		return summary;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public int getStatus() {
		return status;
	}

	public String getEndDate() {
		return endDate;
	}

}
