/*
 * Holds one homework assignment (title, teacher, publish and submit dates, score, total score,
 * time used, answer count, face URL) and lists them. The adapter checks eid for two markers:
 * "more" inflates the load-more row and "empty" inflates the empty-list row. Every other entry
 * becomes a homework row with a cached or downloaded face image, a publish line and, only when a
 * submit date exists, a submit line. Normal rows slide in from the right edge of the list. A
 * second adapter wraps any BaseAdapter and supplies two slide-in animators, one vertical and one
 * horizontal, for each view it animates.
 */
package com.melmedex.ebanhui.data;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.util.SettingHelper;

import java.util.List;

public class HomeworkData {
	private String adate;
	private String answercount;
	private String date;
	private String eid;
	private String score;
	private String title;
	private String tname;
	private String totalscore;
	private String usetime;
	private String face;

	public void setAdate(String adate) {
		this.adate = adate;
	}

	public void setAnswercount(String answercount) {
		this.answercount = answercount;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}

	public void setTotalscore(String totalscore) {
		this.totalscore = totalscore;
	}

	public void setUsetime(String usetime) {
		this.usetime = usetime;
	}

	public String getAdate() {
		return adate;
	}

	public String getAnswercount() {
		return answercount;
	}

	public String getDate() {
		return date;
	}

	public String getEid() {
		return eid;
	}

	public String getScore() {
		return score;
	}

	public String getTitle() {
		return title;
	}

	public String getTname() {
		return tname;
	}

	public String getTotalscore() {
		return totalscore;
	}

	public String getUsetime() {
		return usetime;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getFace() {
		return face;
	}

	public static class HomeworkAdapter extends EbhBaseAdapter<HomeworkData> {

		public HomeworkAdapter(BaseActivity activity, List<HomeworkData> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HomeworkData data = list.get(position);
			// eid must be non-null; both marker checks call equals on it.
			if (data.getEid().equals("more")) {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_list_more, null);
			} else if (data.getEid().equals("empty")) {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_list_empty, null);
			} else {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_homework_list, null);
				ImageView face = (ImageView) convertView.findViewById(R.id.item_homework_list_icon);
				TextView title = (TextView) convertView.findViewById(R.id.item_homework_list_title);
				TextView date = (TextView) convertView.findViewById(R.id.item_homework_list_detail1);
				TextView date2 = (TextView) convertView.findViewById(R.id.item_homework_list_detail2);
				String filename = SettingHelper.MD5(data.getFace());
				// Density 0 is passed here, unlike the course grid; the cache file name is the MD5
				// of the face URL.
				Bitmap bm = SettingHelper.getImageFromFile(activity, filename, 0);
				if (bm != null) {
					face.setImageBitmap(bm);
				} else {
					// No placeholder is set before the download, so the icon shows whatever
					// item_homework_list defines until the image arrives.
					new GetImageFromHttp(activity, data.getFace(), true, filename, face, null, 0).execute();
				}
				title.setText(data.getTitle());
				date.setText("发布：" + data.getDate() + " " + data.getTname() + "，总分：" + data.getTotalscore());
				// A null or empty submit date means the homework is not yet submitted, so the
				// second detail line is hidden rather than showing "null" values.
				if (data.getAdate() == null || data.getAdate().equals("")) {
					date2.setVisibility(View.GONE);
				} else {
					date2.setText("提交：" + data.getAdate() + "，用时：" + data.getUsetime() + "，得分：" + data.getScore());
				}
				convertView.setTag(data);
				
				// Starts the row one parent width to the right and slides it to x = 0 over 500 ms;
				// the width is read at bind time, so a parent not yet laid out gives 0 and no
				// visible slide.
				Animation anim = new TranslateAnimation(parent.getWidth(), 0, 0, 0); 
				anim.setDuration(500);
				convertView.setAnimation(anim);
				
			}
			return convertView;
		}

	}

	/**
	 * Animation adapter from listviewanimations that wraps another BaseAdapter; getAnimators
	 * supplies the animators used for each view it shows.
	 */
	public static class HomeworkAnimationAdapter extends AnimationAdapter {
		public HomeworkAnimationAdapter(BaseAdapter adapter) {
			super(adapter);
		}

		@Override
		public Animator[] getAnimators(ViewGroup parent, View view) {
			Animator[] animators = new Animator[2];
			// One animator moves the view up from 500 px below its place, the other moves it in
			// from one parent width to the right; both end at 0.
			animators[0]  = ObjectAnimator.ofFloat(view, "translationY", new float[] { 500f, 0 });
			animators[1]  = ObjectAnimator.ofFloat(view, "translationX", new float[] { parent.getWidth(), 0 });
			return animators;
		}
	}
}
