/*
 * Holds one notice row and builds the notice list. A row whose id is "more" is drawn as a
 * load-more footer instead of a notice. Each row's tag is its list position.
 */
package com.melmedex.ebanhui.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;

import java.util.List;

public class NoticeData {

	private String title;

	private String author;
	private String id;
	private String date;

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public String getDate() {
		return date;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public static class NoticeAdapter extends EbhBaseAdapter<NoticeData> {

		public NoticeAdapter(BaseActivity activity, List<NoticeData> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			NoticeData data = list.get(position);
			// The id "more" marks a footer entry, not a notice. Its title, date and author are
			// never read, but its id must be non-null or equals throws.
			if (data.getId().equals("more")) {
				view = activity.getLayoutInflater().inflate(R.layout.item_list_more, null);
				view.setTag(position);
			} else {
				view = activity.getLayoutInflater().inflate(R.layout.item_notice_list, null);
				TextView title = (TextView) view.findViewById(R.id.item_notice_list_title);
				TextView date = (TextView) view.findViewById(R.id.item_notice_list_other);
				title.setText(data.getTitle());
				// Date and publisher are joined into one line under fixed Chinese labels.
				date.setText("时间：" + data.getDate() + " 发布人：" + data.getAuthor());
				view.setTag(position);
			}
			return view;
		}

	}
}
