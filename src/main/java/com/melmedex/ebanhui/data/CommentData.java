/*
 * Holds one comment together with its reply (subject, date, message, reply author, reply date,
 * reply text, plus ids and a face URL) and shows a list of them. The adapter treats an id of
 * "more" as the load-more row. Every other entry becomes a comment row whose text fields are
 * copied straight from the getters. The reply author and reply text are joined into a single line.
 */
package com.melmedex.ebanhui.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;

import java.util.List;

public class CommentData {
	private String cwid;
	private String date;
	private String faceurl;
	private String id;
	private String message;
	private String rauthor;
	private String rdate;
	private String rmessage;
	private String subject;

	public void setCwid(String cwid) {
		this.cwid = cwid;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setFaceurl(String faceurl) {
		this.faceurl = faceurl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRauthor(String rauthor) {
		this.rauthor = rauthor;
	}

	public void setRdate(String rdate) {
		this.rdate = rdate;
	}

	public void setRmessage(String rmessage) {
		this.rmessage = rmessage;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCwid() {
		return cwid;
	}

	public String getDate() {
		return date;
	}

	public String getFaceurl() {
		return faceurl;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getRauthor() {
		return rauthor;
	}

	public String getRdate() {
		return rdate;
	}

	public String getRmessage() {
		return rmessage;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * Builds a new row view on each call instead of reusing convertView, so binding never has to
	 * reset old values.
	 */
	public static class CommentAdapter extends EbhBaseAdapter<CommentData> {

		public CommentAdapter(BaseActivity activity, List<CommentData> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentData data = list.get(position);
			// The id must be non-null, as equals is called on it to spot the "more" marker.
			if (data.getId().equals("more")) {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_list_more, null);
			} else {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_comment_list, null);
				TextView title = (TextView) convertView.findViewById(R.id.item_comment_list_title);
				TextView date = (TextView) convertView.findViewById(R.id.item_comment_list_date);
				TextView message = (TextView) convertView.findViewById(R.id.item_comment_list_message);
				TextView rmessage = (TextView) convertView.findViewById(R.id.item_comment_list_rmessage);
				TextView rdate = (TextView) convertView.findViewById(R.id.item_comment_list_rdate);

				// Only subject, date, message and the reply fields reach the row; cwid and faceurl
				// are carried but not displayed here.
				title.setText(data.getSubject());
				date.setText(data.getDate());
				message.setText(data.getMessage());
				// Joins reply author, a fixed label and reply text into one line; a null author or
				// reply appears as the text "null", because string concatenation converts null
				// that way.
				rmessage.setText(data.getRauthor() + "回复：" + data.getRmessage());
				rdate.setText(data.getRdate());
			}
			return convertView;
		}

	}
}
