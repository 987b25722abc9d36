/*
 * Holds one interaction post (title, date line, poster's real name, nickname, username, image,
 * resource, icid) and lists them. The adapter inflates one row layout per entry and picks the row
 * icon from whether img holds a usable value. There are no marker rows. Each row is tagged with
 * its HudongData.
 */
package com.melmedex.ebanhui.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;

import java.util.List;

public class HudongData {
	/**
	 * These fields are package-private, unlike the other data classes, so code in this package can
	 * read and set them directly.
	 */
	String dateline;
	String icid;
	String img;
	String nickname;
	String realname;
	String resource;
	String title;
	String username;

	public String getDateline() {
		return dateline;
	}

	public String getIcid() {
		return icid;
	}

	public String getImg() {
		return img;
	}

	public String getNickname() {
		return nickname;
	}

	public String getRealname() {
		return realname;
	}

	public String getTitle() {
		return title;
	}

	public String getUsername() {
		return username;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public void setIcid(String icid) {
		this.icid = icid;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}

	public static class HudongAdapter extends EbhBaseAdapter<HudongData> {

		public HudongAdapter(BaseActivity activity, List<HudongData> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HudongData data = list.get(position);
			convertView = activity.getLayoutInflater().inflate(R.layout.item_hudong_list, null);
			TextView title = (TextView) convertView.findViewById(R.id.item_hudong_list_title);
			TextView other = (TextView) convertView.findViewById(R.id.item_hudong_list_other);
			ImageView icon = (ImageView) convertView.findViewById(R.id.item_hudong_list_icon);
			// img counts as absent when it is null, empty, or the literal text "null"; the null
			// test comes first so that equals is never called on null.
			if (data.getImg() == null || data.getImg().equals("") || data.getImg().equals("null")) {
				icon.setImageResource(R.drawable.hudong_false);
			} else {
				icon.setImageResource(R.drawable.hudong_true);
			}
			title.setText(data.getTitle());
			// Only realname is shown; nickname, username, resource and icid are carried but not
			// displayed here.
			other.setText("发布时间：" + data.getDateline() + " 发布人：" + data.getRealname());
			// Tagged with the data object so a click handler can recover the post.
			convertView.setTag(data);
			return convertView;
		}

	}
}
