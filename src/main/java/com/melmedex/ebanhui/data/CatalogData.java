/*
 * Holds one catalog entry (file type, id, name, date line, user name, face) and renders a list of
 * them through the nested adapter. The adapter picks one of three row layouts from the id value
 * alone: "more" gives a load-more row, "0" gives a bold section title, and any other id gives a
 * content row showing name, date and user name. The face and file type fields are stored but not
 * shown by this adapter.
 */
package com.melmedex.ebanhui.data;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;

import java.util.List;

public class CatalogData {
	private String filetype;
	private String id;
	private String name;
	private String dateline;
	private String username;
	private String face;

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getFiletype() {
		return filetype;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDateline() {
		return dateline;
	}

	public String getUsername() {
		return username;
	}

	public String getFace() {
		return face;
	}

	/**
	 * Adapter over the inherited list of CatalogData; each call inflates a fresh row rather than
	 * reusing convertView, so a row never keeps state from another position.
	 */
	public static class CatalogAdapter extends EbhBaseAdapter<CatalogData> {
		@SuppressLint("NewApi")
		public CatalogAdapter(BaseActivity activity, List<CatalogData> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// getId() must be non-null here, since both branches call equals on it.
			CatalogData data = list.get(position);
			if (data.getId().equals("more")) {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_list_more, null);
			} else {
				// id "0" marks a section title row
				if (data.getId().equals("0")) {
					convertView = activity.getLayoutInflater().inflate(R.layout.item_catalog_title, null);
					TextView title = (TextView) convertView.findViewById(R.id.item_catalog_text);
					title.getPaint().setFakeBoldText(true);
					title.setText(data.getName());
					// Clearing the click listener keeps a title row from handling taps itself.
					convertView.setOnClickListener(null);
				} else {
					convertView = activity.getLayoutInflater().inflate(R.layout.item_catalog_content, null);
					TextView tv_name = (TextView) convertView.findViewById(R.id.item_catalog_content_name);
					TextView tv_date = (TextView) convertView.findViewById(R.id.item_catalog_content_date);
					TextView tv_username = (TextView) convertView.findViewById(R.id.item_catalog_content_username);
					tv_name.setText(data.getName());
					tv_date.setText(data.getDateline());
					tv_username.setText(data.getUsername());
				}
				// Title and content rows are tagged with their list position as an Integer; the
				// "more" row is not given a tag here, so code reading the tag must expect that.
				convertView.setTag(position);
			}
			return convertView;
		}

	}
}
