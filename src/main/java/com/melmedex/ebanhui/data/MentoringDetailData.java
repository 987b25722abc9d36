/*
 * Holds one post in a mentoring thread (a question or an answer) and renders a list of such posts.
 * Flags arrive as text and are turned into booleans by their setters. The nested adapter builds
 * each row from these getters: it decides from the ownership and answer flags which edit, delete
 * and accept controls appear, and hides text, image or audio sections that have no content. Rows
 * with audio carry their URL and a MonteringVoiceReview in the view tag, which the click handler
 * unpacks. MonteringVoiceReview swaps the row's animated and still voice icons when playback
 * starts or stops.
 */
package com.melmedex.ebanhui.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.util.MediaHelper;

import java.util.List;

public class MentoringDetailData {

	private String id;
	private String title;
	private String author;
	private String catname;
	private String face;
	private String date;
	private String txt;
	private String image;
	private String audio;

	private boolean best;
	private boolean isAnswer;
	private boolean isme;

	/**
	 * Stays 0 until setCount parses a value into it.
	 */
	private int count;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setAnswer(boolean isAnswer) {
		this.isAnswer = isAnswer;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getAudio() {
		return audio;
	}

	public void setAuthor(String name) {
		this.author = name;
	}

	/**
	 * Only the exact text "1" sets the flag; "0", "true" or any other text clears it, and a null
	 * argument throws NullPointerException.
	 */
	public void setBest(String str) {
		if (str.equals("1")) {
			best = true;
		} else {
			best = false;
		}
	}

	public void setCatname(String str) {
		this.catname = str;
	}

	public void setCount(String str) {
		// Integer.valueOf throws NumberFormatException on empty or non-numeric text, and count
		// then keeps its previous value.
		this.count = Integer.valueOf(str);
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public boolean isAnswer() {
		return isAnswer;
	}

	public boolean isBest() {
		return best;
	}

	public boolean isme() {
		return isme;
	}

	public void setIsme(String str) {
		// Same rule as setBest: only "1" marks the post as the current user's, and null throws.
		if (str.equals("1")) {
			isme = true;
		} else {
			isme = false;
		}
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	public String getAuthor() {
		return author;
	}

	public String getCatname() {
		return catname;
	}

	public int getCount() {
		return count;
	}

	public String getDate() {
		return date;
	}

	public String getFace() {
		return face;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getTxt() {
		return txt;
	}

	/**
	 * The first list entry is read as the question when deciding whether answers may be accepted,
	 * so the list must start with it. The adapter is also the click listener for every voice area
	 * it sets up.
	 */
	public static class MentoringDetailAdapter extends EbhBaseAdapter<MentoringDetailData> implements View.OnClickListener {

		public MentoringDetailAdapter(BaseActivity activity, List<MentoringDetailData> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, so every control below has its visibility set
			// explicitly for this row.
			View view = activity.getLayoutInflater().inflate(R.layout.item_mentoring_detail_list, null);
			MentoringDetailData data = list.get(position);
			TextView tvName = (TextView) view.findViewById(R.id.item_mentoring_detail_list_username);
			TextView tvDate = (TextView) view.findViewById(R.id.item_mentoring_detail_list_date);
			TextView tvText = (TextView) view.findViewById(R.id.item_mentoring_detail_list_text);
			ImageView ivIcon = (ImageView) view.findViewById(R.id.item_mentoring_detail_list_icon);
			ImageView ivImage = (ImageView) view.findViewById(R.id.item_mentoring_detail_list_image);

			GifView voiceIconMove = (GifView) view.findViewById(R.id.item_mentoring_detail_list_voice_icon_move);
			// The animated GIF is loaded into every row, and MonteringVoiceReview later decides
			// whether it or the still icon is shown.
			voiceIconMove.setGifImage(R.drawable.voice_move);
			ImageView voiceIconNormal = (ImageView) view.findViewById(R.id.item_mentoring_detail_list_voice_icon_normal);
			TextView voiceTv = (TextView) view.findViewById(R.id.item_mentoring_detail_list_voice_time);
			View viewVoice = view.findViewById(R.id.item_mentoring_detail_list_voice);

			tvName.setText(data.getAuthor());
			// The avatar loads asynchronously into ivIcon after the row is returned.
			new GetImageFromHttp(activity, data.getFace(), false, null, ivIcon, null, 0).execute();

			View editView = view.findViewById(R.id.item_mentoring_detail_list_edit);
			View delView = view.findViewById(R.id.item_mentoring_detail_list_delete);
			View bestView = view.findViewById(R.id.item_mentoring_detail_list_best);
			View cutView1 = view.findViewById(R.id.item_mentoring_detail_list_cut_line1);
			View cutView2 = view.findViewById(R.id.item_mentoring_detail_list_cut_line2);
			// 是我的，能删除
			if (data.isme()) {
				delView.setVisibility(View.VISIBLE);
			} else {
				delView.setVisibility(View.GONE);
			}
			// Example: my own answer to someone else's question shows delete, hides edit, and
			// hides accept because the first post is not mine. The same answer under my own
			// question also shows accept.
			if (data.isAnswer()) {
				// 答案不能编辑
				editView.setVisibility(View.GONE);
				// 问题的作者是我，能设置采纳
				if (list.get(0).isme()) {
					bestView.setVisibility(View.VISIBLE);
				} else {
					bestView.setVisibility(View.GONE);
				}
			} else {
				// 不是答案，不能设置采纳
				bestView.setVisibility(View.GONE);
				// 不是答案，是我的才能编辑
				if (data.isme()) {
					editView.setVisibility(View.VISIBLE);
				} else {
					editView.setVisibility(View.GONE);
				}
			}
			// 编辑和删除之间分割线
			if (editView.getVisibility() == View.VISIBLE && delView.getVisibility() == View.VISIBLE) {
				cutView1.setVisibility(View.VISIBLE);
			} else {
				cutView1.setVisibility(View.GONE);
			}
			// 采纳和删除之间分割线
			if (bestView.getVisibility() == View.VISIBLE && delView.getVisibility() == View.VISIBLE) {
				cutView2.setVisibility(View.VISIBLE);
			} else {
				cutView2.setVisibility(View.GONE);
			}

			tvDate.setText(data.getDate());

			// 文字内容
			if (data.getTxt() == null || data.getTxt().equals("null") || data.getTxt().equals("")) {
				tvText.setVisibility(View.GONE);
			} else {
				tvText.setVisibility(View.VISIBLE);
				tvText.setText(data.getTxt());
			}
			// 图片内容
			if (data.getImage() == null || data.getImage().equals("null") || data.getImage().equals("")) {
				ivImage.setVisibility(View.GONE);
			} else {
				ivImage.setVisibility(View.VISIBLE);
				new GetImageFromHttp(activity, data.getImage(), false, null, ivImage, null, 0).execute();
			}
			// 语音内容
			if (data.getAudio() == null || data.getAudio().equals("null") || data.getAudio().equals("")) {
				viewVoice.setVisibility(View.GONE);
			} else {
				viewVoice.setVisibility(View.VISIBLE);
				// Each review object is bound to this row's two voice icons, so starting or
				// stopping it changes only this row.
				MonteringVoiceReview monteringVoiceReview = new MonteringVoiceReview(voiceIconMove, voiceIconNormal);
				// onClick reads index 0 as the URL string and index 1 as the review. Changing this
				// order breaks the casts there.
				viewVoice.setTag(new Object[] { data.getAudio(), monteringVoiceReview });
				// The listener is attached only when audio exists, so hidden voice areas never
				// receive clicks.
				viewVoice.setOnClickListener(this);
			}

			return view;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.item_mentoring_detail_list_voice:
				// The tag was set in getView, and only rows with audio reach here.
				Object[] object = (Object[]) v.getTag();
				String url = (String) object[0];
				MonteringVoiceReview monteringVoiceReview = (MonteringVoiceReview) object[1];

				break;

			default:
				break;
			}
		}

	}

	/**
	 * start and stop are opposite toggles: while playing, the animated icon is visible; when
	 * stopped, the still icon returns.
	 */
	private static class MonteringVoiceReview extends MediaHelper.MediaReview {

		GifView voiceIconMove;
		ImageView voiceIconNormal;

		public MonteringVoiceReview(GifView voiceIconMove, ImageView voiceIconNormal) {
			super();
			this.voiceIconMove = voiceIconMove;
			this.voiceIconNormal = voiceIconNormal;
		}

		@Override
		public void stop() {
			voiceIconNormal.setVisibility(View.VISIBLE);
			voiceIconMove.setVisibility(View.GONE);
		}

		@Override
		public void start() {
			voiceIconNormal.setVisibility(View.GONE);
			voiceIconMove.setVisibility(View.VISIBLE);
		}
	}

}
