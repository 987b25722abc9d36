/*
 * Composes a mentoring post in one of two modes, set by the type extra: answer hides the title and
 * the course and teacher pickers, while edit fills the fields from the MentoringDetailData extra.
 * The user may add text, one image and one voice recording; MediaHelper drives recording and
 * playback and calls back to toggle the preview views. onClick dispatches every button. In answer
 * mode, upload sends the fields and files in one request and finishes with RESULT_OK on success,
 * and isUploading blocks repeat submits until a failure clears it.
 */
package com.melmedex.ebanhui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.data.MentoringDetailData;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.MediaHelper;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class NewMentoringEditActivity extends BaseActivity implements View.OnClickListener {
	
	TopBar topBar;
	BottomBar bottomBar;
	EditText titleEdit, textEdit;
	
	/**
	 * Tracks whether recordHelper is recording, so the sound button alternates between start and
	 * stop; the cancel and done buttons also clear it.
	 */
	boolean isRecording;
	GifView soundIconMove;
	TextView soundTime;
	ImageView soundIconNormal;
	View soundRemove, voiceReview;
	
	View imageReviewRemove;
	View imageReviewBigShow;
	View askReview, bigRemove;
	
	TextView btnCourse;
	TextView btnTeacher;
	
	ImageView imageAdd, btnVoice;
	TextView btnRecordCancel, btnRecordDone, voiceTime;
	View recordShow, btnUpload;
	ImageView imageReviewBig;
	GifView recordGif;
	
	/**
	 * The chosen picture, decoded at half size; null means there is none, which both the image_add
	 * button and upload check.
	 */
	Bitmap image;
	boolean isUploading;
	
	String type;
	MentoringDetailData baseData;
	
	MediaHelper recordHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_mentoring_edit);
		
		// type must be present, since equals is called on it; any value other than answer gets the
		// edit top bar and reads baseData.
		type = getIntent().getStringExtra("type");
		if(type.equals("answer")) {
			topBar = new TopBar(this, "解答", true);
		}
		else {
			topBar = new TopBar(this, "编辑", true);
			// baseData is set only here, so in answer mode it stays null.
			baseData = (MentoringDetailData)getIntent().getExtras().get("baseData");
		}
		topBar.setOnReturnClick(this);
		
		bottomBar = new BottomBar(this);
		bottomBar.setCount(null);
		bottomBar.setSelectedItem(2);
		
		titleEdit = (EditText)findViewById(R.id.ask_edit_title);
		textEdit = (EditText)findViewById(R.id.ask_edit_text);
		soundIconMove = (GifView)findViewById(R.id.ask_sound_icon_move);
		soundIconMove.setGifImage(R.drawable.voice_move);
		soundIconNormal = (ImageView)findViewById(R.id.ask_sound_icon_normal);
		soundTime = (TextView)findViewById(R.id.ask_sound_time);
		soundRemove = findViewById(R.id.ask_sound_remove);
		soundRemove.setOnClickListener(this);
		imageAdd = (ImageView)findViewById(R.id.image_add);
		imageAdd.setOnClickListener(this);
		voiceReview = findViewById(R.id.ask_sound_review);
		voiceReview.setOnClickListener(this);
		voiceReview.setVisibility(View.GONE);
		btnVoice = (ImageView)findViewById(R.id.ask_sound);
		btnVoice.setOnClickListener(this);
		btnUpload = findViewById(R.id.ask_upload);
		btnUpload.setOnClickListener(this);
		btnCourse = (TextView)findViewById(R.id.course_select);
		btnCourse.setOnClickListener(this);
		btnTeacher = (TextView)findViewById(R.id.teacher_select);
		btnTeacher.setOnClickListener(this);
		
		imageReviewBig = (ImageView)findViewById(R.id.image_review_big);
		imageReviewRemove = findViewById(R.id.image_review_big_remove);
		imageReviewRemove.setOnClickListener(this);
		imageReviewBigShow = findViewById(R.id.image_review_big_show);
		imageReviewBigShow.setOnClickListener(this);
		recordGif = (GifView)findViewById(R.id.ask_record_gif);
		recordGif.setGifImage(R.drawable.sound);
		recordGif.setFocusable(false);
		btnRecordCancel = (TextView)findViewById(R.id.record_btn1);
		btnRecordCancel.setOnClickListener(this);
		btnRecordDone = (TextView)findViewById(R.id.record_btn2);
		btnRecordDone.setOnClickListener(this);
		recordShow = findViewById(R.id.record_show);
		recordShow.setVisibility(View.GONE);
		
		recordHelper = new MediaHelper();
		// Recording start shows the recording panel and hides the old preview; stop hides the
		// panel and shows the preview only if something was recorded.
		recordHelper.setRecordReview(new MediaHelper.MediaReview() {

			@Override
			public void stop() {
				recordShow.setVisibility(View.GONE);
				// Adding 500 before dividing rounds to the nearest second: 1499 ms shows 1' and
				// 1500 ms shows 2'.
				if(recordHelper.hasRocord()) {
					voiceReview.setVisibility(View.VISIBLE);
					soundIconNormal.setVisibility(View.VISIBLE);
					// recorded length in seconds, rounded
					soundTime.setText("" + ((recordHelper.getVoiceTime() + 500) / 1000) + "'");
				}
				else {
					voiceReview.setVisibility(View.GONE);
				}
			}

			@Override
			public void start() {
				recordShow.setVisibility(View.VISIBLE);
				voiceReview.setVisibility(View.GONE);
			}
		});
		// During playback the animated icon replaces the static one, and they swap back when
		// playback stops.
		recordHelper.setPlayReview(new MediaHelper.MediaReview() {

			@Override
			public void stop() {
				soundIconNormal.setVisibility(View.VISIBLE);
				soundIconMove.setVisibility(View.GONE);
			}

			@Override
			public void start() {
				soundIconNormal.setVisibility(View.GONE);
				soundIconMove.setVisibility(View.VISIBLE);
			}
		});
		
		isRecording = false;
		
		if(type.equals("edit")) {
			titleEdit.setText(baseData.getTitle());
			textEdit.setText(baseData.getTxt());
			if(baseData.getImage() == null || baseData.getImage().equals("null") || baseData.getImage().equals("")) {
				showLoading(true);
			}
			// An audio value that is null, empty or the text "null" clears the voice URL instead
			// of setting it.
			if(baseData.getAudio() != null && !baseData.getAudio().equals("null") && !baseData.getAudio().equals("")) {
				recordHelper.setVoiceUrl(baseData.getAudio());
			}
			else {
				recordHelper.setVoiceUrl(null);
			}
		}
		
		if(type.equals("answer")) {
			titleEdit.setVisibility(View.GONE);
			btnCourse.setVisibility(View.GONE);
			btnTeacher.setVisibility(View.GONE);
		}
		isUploading = false;
	}


	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.top_bar_return:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.ask_upload:
			// isUploading is cleared only by onFailed, because on success the activity finishes.
			if(isUploading) {
				return;
			}
			// Only answer mode submits from here, and only when there is text, an image or a
			// recording; otherwise a message is shown and the screen stays open.
			if(type.equals("answer")) {
				String text = textEdit.getText().toString();
				if((text == null || text.equals("")) && image == null && !recordHelper.hasRocord()) {
					showMessage("没有内容！");
					return;
				}
				isUploading = true;
				upload(1);
			}
			break;
		case R.id.ask_sound:
			if(isRecording){
				recordHelper.stopRecording();
				isRecording = false;
			}
			else{
				recordHelper.startRecording();
				isRecording = true;
			}
			break;
		case R.id.ask_sound_review:
			recordHelper.startPlaying();
			break;
		case R.id.ask_sound_remove:
			recordHelper.remove();
			voiceReview.setVisibility(View.GONE);
			break;
		case R.id.image_add:
			// With an image already chosen, a tap opens the large preview instead of picking
			// again; that preview has the removal button.
			if(image != null) {
				imageReviewBigShow.setVisibility(View.VISIBLE);
			}
			else {
				showImageSelectDialog(536870912);
			}
			break;
		case R.id.image_review_big_remove:
			image = null;
			imageAdd.setImageResource(R.drawable.ask_image_add);
			imageReviewBig.setImageBitmap(image);
			imageReviewBigShow.setVisibility(View.GONE);
			break;
		case R.id.image_review_big_show:
			imageReviewBigShow.setVisibility(View.GONE);
			break;
		// Cancel discards the take through cancel, while done keeps it through stopRecording; both
		// clear isRecording, so the next sound tap starts a new recording.
		case R.id.record_btn1:
			recordHelper.cancel();
			isRecording = false;
			break;
		case R.id.record_btn2:
			recordHelper.stopRecording();
			isRecording = false;
			break;
		
		}
		
	}
	
	/**
	 * Sends k and the room ID from settings, typeCode as text, title, txt and qid from the intent,
	 * and adds image.jpg and audio.amr only when they exist.
	 */
	public void upload(int typeCode) {
		Map<String, String> data = new HashMap<String, String>();
		Map<String, byte[]> file = new HashMap<String, byte[]>();
		data.put("k", SettingHelper.getK(this));
		data.put("rid", SettingHelper.getRoomID(this));
		data.put("type", typeCode + "");
		data.put("title", titleEdit.getText().toString());	//题目
		data.put("txt", textEdit.getText().toString());			//文字内容
		data.put("qid", getIntent().getStringExtra("qid"));
		// Example: width 2048 gives 1024.0 / 2048 * 100 = 50, while width 800 gives 128, capped at
		// 100, so narrow images are not enlarged.
		if(image != null) {
			// scale wide images down to about 1024 pixels
			int percent = (int) Math.min(100, (1024.0 / image.getWidth() * 100));
			LOG.D("upload image: " + image.getWidth() + "|" + percent);
			file.put("image.jpg", SettingHelper.getBitmapByteArray(image, percent));
		}
		if(recordHelper.hasRocord()) {
			file.put("audio.amr", recordHelper.getVoiceByteArray());
		}
		HttpHelper.getInstance().upload(this, "https://i.school.example/ask/add", data, file, new HttpHelper.OnAsyncTaskListener() {
			
			@Override
			public void onStart() {}

			@Override
			public void onSucceed(String result) {
				// isUploading stays set because the screen closes here.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onProgressUpdate(double value) {
				
			}

			@Override
			public void onFailed(String errorMessage) {
				// Failure only logs and re-enables the upload button; the user is shown no
				// message.
				isUploading = false;
				LOG.D("MentorringEditActivity", errorMessage);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Stops any recording or playback and removes the recording before the activity goes, so
		// nothing keeps running for a closed screen.
		recordHelper.stopRecording();
		recordHelper.stopPlaying();
		recordHelper.remove();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != RESULT_OK) {
			return;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		// inSampleSize 2 decodes at half the width and half the height; a 4000x3000 picture
		// becomes 2000x1500.
		opt.inSampleSize = 2;
		switch(requestCode) {
		// Both codes decode from getImageCacheFile and replace any earlier image; if decoding
		// fails the result is null, which clears both previews.
		case 536870913:
		case 536870915:
			// the image was written to the cache file
			image = BitmapFactory.decodeFile(getImageCacheFile().getPath(), opt);
			imageAdd.setImageBitmap(image);
			imageReviewBig.setImageBitmap(image);
			break;
			
		case 536870914: {	//相册选择
			// try-with-resources closes the stream. An IOException leaves the previous image in
			// place, while a stream that does not decode sets it to null.
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			try (InputStream in = cr.openInputStream(uri)) {
				image = BitmapFactory.decodeStream(in, null, opt);
				imageAdd.setImageBitmap(image);
				imageReviewBig.setImageBitmap(image);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			}
			break;
		
		}
	}
	
}
