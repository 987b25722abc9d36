/*
 * Holds one Q&A question (title, author, category, date, answer count, answer date, whether a best
 * answer exists, face URL, qid) and lists them. The adapter uses qid values "more" and "empty" as
 * marker rows. Other entries get a face image from the cache or a download, plus a title, a date
 * and an answer-count label. The label's colour and the title's icon depend on the data. Normal
 * rows slide in from the right over 500 ms.
 */
package com.melmedex.ebanhui.data;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.util.List;

public class MentoringData {
	private String answercount;
	private String answerdate;
	private String author;
	private String catname;
	private String date;
	private String face;
	/**
	 * Read through hasbest(); true adds the best-answer icon to the left of the title.
	 */
	private boolean hasbest;
	private String qid;
	private String title;

	public void setAnswercount(String answercount) {
		this.answercount = answercount;
	}

	public void setAnswerdate(String answerdate) {
		this.answerdate = answerdate;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCatname(String catname) {
		this.catname = catname;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setHasbest(boolean hasbest) {
		this.hasbest = hasbest;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAnswercount() {
		return answercount;
	}

	public String getAnswerdate() {
		return answerdate;
	}

	public String getAuthor() {
		return author;
	}

	public String getCatname() {
		return catname;
	}

	public String getDate() {
		return date;
	}

	public String getQid() {
		return qid;
	}

	public String getTitle() {
		return title;
	}

	public boolean hasbest() {
		return hasbest;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getFace() {
		return face;
	}

	public static class MentoringAdapter extends EbhBaseAdapter<MentoringData> {

		public MentoringAdapter(BaseActivity activity, List<MentoringData> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MentoringData data = list.get(position);
			// qid must be non-null for these marker checks.
			if (data.getQid().equals("more")) {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_list_more, null);
			} else if (data.getQid().equals("empty")) {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_list_empty, null);
			} else {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_mentoring_list, null);
				ImageView face = (ImageView) convertView.findViewById(R.id.item_mentoring_list_face);
				TextView title = (TextView) convertView.findViewById(R.id.item_mentoring_list_title);
				TextView date = (TextView) convertView.findViewById(R.id.item_mentoring_list_date);
				TextView num = (TextView) convertView.findViewById(R.id.item_mentoring_list_num);
				String filename = SettingHelper.MD5(data.getFace());
				// Logs both the face URL and its MD5 cache name, so a cached file can be matched
				// back to its URL.
				LOG.D("face", data.getFace());
				LOG.D("filename", filename);
				Bitmap bm = SettingHelper.getImageFromFile(activity, filename, 0);
				if (bm != null) {
					face.setImageBitmap(bm);
				} else {
					new GetImageFromHttp(activity, data.getFace(), true, filename, face, null, 0).execute();
				}
				title.setText(data.getTitle());
				date.setText(data.getDate());
				// answercount is compared as text and must be non-null: exactly "0" is drawn grey,
				// and any other text, such as "00" or "", gets the highlight colour.
				if (data.getAnswercount().equals("0")) {
					num.setTextColor(activity.getResources().getColor(R.color.text_gray));
				} else {
					num.setTextColor(0xFF419BE4);
				}
				num.setText(data.getAnswercount() + "人已答");
				if (data.hasbest()) {
					title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_mentoring_list_hasbast_icon, 0, 0, 0);
				} else {
					// Sets all four compound drawables to none when the question has no best
					// answer.
					title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				convertView.setTag(data);
				
				// Same slide-in as the homework rows: from parent width to 0 in 500 ms.
				Animation anim = new TranslateAnimation(parent.getWidth(), 0, 0, 0); 
				anim.setDuration(500);
				convertView.setAnimation(anim);
				
			}
			return convertView;
		}

	}
}
