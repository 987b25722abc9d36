/*
 * Lets the user compose either a question (title, text, course and optional teacher) or an answer
 * (text only), each with at most one image and one voice clip, and upload it. Voice recording is
 * press-and-hold: the touch listener only sets the inSpeaking flag, and speakRunnable, polled
 * every 100 ms between onResume and onStop, turns that flag into start or stop messages for
 * speakHandler, which drives MediaHelper. MediaHelper's review callbacks then swap the recording
 * overlay, the playback row and the record button. Picking a course fetches its teachers and
 * preselects the first. A successful upload finishes with RESULT_OK, while a failed one shows a
 * message through mHandler and allows a retry.
 */
package com.melmedex.ebanhui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.MediaHelper;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.TopBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MentoringEditActivity extends BaseActivity implements View.OnClickListener{

	MediaHelper recordHelper;
	
	TopBar topBar;
	
	GifView soundIconMove;
	ImageView soundIconNormal;
	TextView soundTime;
	View soundRemove;
	ImageView imageSelect;
	ImageView imageRemove;
	View voiceReview;
	ImageView btnRecord;
	
	TextView courseSelect;
	TextView teacherSelect;
	
	EditText titleEdit;
	EditText textEdit;
	
	GifView recordGif;
	TextView recordShowTime;
	View recordShow;
	
	View imageReviewBigShow;
	ImageView imageReviewBig;
	

	View askReview, imageReviewRemove, bigRemove;
	TextView voiceTime;
	Bitmap image;
	
	/**
	 * type comes from the launching intent, and "answer" switches the screen to answer mode;
	 * courseId and teacherId are filled from picker results, and teacherId also from the teacher
	 * list request, which sets it to null when the course has no teachers.
	 */
	String courseId, teacherId, type;
	
	/**
	 * Blocks a second submit while a request is in flight; only onFailed clears it, because
	 * success finishes the activity.
	 */
	boolean isUploading;
	
	boolean isRecording;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mentoring_edit);
		type = getIntent().getStringExtra("type");
		
		topBar = new TopBar(this, "", true);
		topBar.setOnReturnClick(this);
		topBar.addSimpleButton(this, "提交", doUpload);
		
		titleEdit = (EditText)findViewById(R.id.mentoring_edit_title);
		textEdit = (EditText)findViewById(R.id.mentoring_edit_text);
		
		soundIconMove = (GifView)findViewById(R.id.mentoring_record_icon_move);
		soundIconMove.setGifImage(R.drawable.voice_move);
		soundIconNormal = (ImageView)findViewById(R.id.mentoring_record_icon_normal);
		soundTime = (TextView)findViewById(R.id.mentoring_record_time);
		soundRemove = findViewById(R.id.mentoring_record_remove);
		soundRemove.setOnClickListener(this);
		
		imageSelect = (ImageView)findViewById(R.id.mentoring_select_image);
		imageSelect.setOnClickListener(this);
		imageRemove = (ImageView)findViewById(R.id.mentoring_image_remove);
		imageRemove.setOnClickListener(this);
		
		imageRemove.setVisibility(View.GONE);
		
		voiceReview = findViewById(R.id.mentoring_record_review);
		voiceReview.setOnClickListener(this);
		voiceReview.setVisibility(View.GONE);
		
		btnRecord = (ImageView)findViewById(R.id.mentoring_record);
		
		
		btnRecord.setOnTouchListener(touchSpeak);
		
		courseSelect = (TextView)findViewById(R.id.mentoring_course_select);
		courseSelect.setOnClickListener(this);
		teacherSelect = (TextView)findViewById(R.id.mentoring_teacher_select);
		teacherSelect.setOnClickListener(this);
		recordGif = (GifView)findViewById(R.id.mentoring_record_show_gif);
		recordGif.setGifImage(R.drawable.sound);
		recordGif.setFocusable(false);
		recordShowTime = (TextView)findViewById(R.id.mentoring_record_show_time);
		recordShowTime.setVisibility(View.GONE);
		
		recordShow = findViewById(R.id.mentoring_record_show);
		recordShow.setVisibility(View.GONE);
		
		recordHelper = new MediaHelper();
		recordHelper.setRecordReview(new MediaHelper.MediaReview(){

			@Override
			public void start() {
				// The 100 ms delay plus the inSpeaking re-check means the recording overlay only
				// appears if the finger is still on the button, so a quick tap does not flash it.
				recordShow.postDelayed(new Runnable(){

					@Override
					public void run() {
						if(inSpeaking)
						{
							recordShow.setVisibility(View.VISIBLE);
							voiceReview.setVisibility(View.GONE);	
						}
					}
					
				}, 100);
				
			}

			@Override
			public void stop() {
				recordShow.setVisibility(View.GONE);
				if(recordHelper.hasRocord()){
					voiceReview.setVisibility(View.VISIBLE);
					soundIconNormal.setVisibility(View.VISIBLE);
					// Rounds to the nearest whole unit of 1000, e.g. 2600 gives (2600 + 500) /
					// 1000 = 3, shown as 3'.
					soundTime.setText((recordHelper.getVoiceTime() + 500) / 1000 + "'");
					// Hiding the button also stops new recordings, because the touch listener only
					// sets inSpeaking while btnRecord is visible; removing the clip brings it
					// back.
					btnRecord.setVisibility(View.GONE);
				}
			}});
		recordHelper.setPlayReview(new MediaHelper.MediaReview(){

			@Override
			public void start() {
				soundIconNormal.setVisibility(View.GONE);
				soundIconMove.setVisibility(View.VISIBLE);
			}

			@Override
			public void stop() {
				soundIconNormal.setVisibility(View.VISIBLE);
				soundIconMove.setVisibility(View.GONE);
			}
		});
		// Answer mode hides the title and both pickers, so upload later leaves out the title, and
		// doUpload skips the title and course checks.
		if(type != null && type.equals("answer")){
			titleEdit.setVisibility(View.GONE);
			courseSelect.setVisibility(View.GONE);
			teacherSelect.setVisibility(View.GONE);
			topBar.setTitle("解答");
		}else
			topBar.setTitle("提问");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.mentoring_course_select:
			Intent courseIntent = new Intent(this, SelectCourseActivity.class);
			// Each request code here must match a case in onActivityResult, which reads the picked
			// name and id from the result intent.
			startActivityForResult(courseIntent, 536870916);
			break;
		case R.id.mentoring_teacher_select:
			// teacherId is null either before any course is picked or after the teacher list came
			// back empty, so both cases are caught before opening the teacher picker.
			if(courseId == null){
				SettingHelper.showMessage("请先选择课程");
				return;
			}
			if(teacherId == null)
			{
				SettingHelper.showMessage("该课程暂无可选老师");
				return;
			}
			Intent teacherIntent = new Intent(this, SelectTeacherActivity.class);
			teacherIntent.putExtra("fid", courseId);
			startActivityForResult(teacherIntent, 536870917);
			break;
		case R.id.mentoring_select_image:
			// Only one image is kept; the user has to remove the current one before picking
			// another.
			if(image == null)
			{
				showImageSelectDialog(536870912);
			}
			break;
		case R.id.mentoring_image_remove:
			image = null;
			imageSelect.setImageResource(R.drawable.btn_mentoring_select_image);
			imageRemove.setVisibility(View.GONE);
			break;
		case R.id.mentoring_record_review:
			recordHelper.startPlaying();
			break;
		case R.id.mentoring_record_remove:
			recordHelper.remove();
			voiceReview.setVisibility(View.GONE);
			btnRecord.setVisibility(View.VISIBLE);
			break;
		case R.id.ask_upload:
			if(!isUploading)
			{
				String text = textEdit.getText().toString();
				// Any one of text, image or recording is enough content; title and course are not
				// checked on this path.
				if((text != null && !text.equals("")) ||
					image != null || recordHelper.hasRocord())
				{
					isUploading = true;
					upload(1);
				}else
					showMessage("没有内容！");
			}
			break;
		case R.id.image_review_big_show:
			imageReviewBigShow.setVisibility(View.GONE);
			break;
		case R.id.top_bar_return:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	View.OnClickListener doUpload = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(isUploading)
				return;
			// Answers need only content and are sent with type 1; questions also need a title and
			// a course and are sent with type 0, while a teacher stays optional.
			if(type != null && type.equals("answer")){
				String text = textEdit.getText().toString();
				if((text != null && !text.equals("")) ||
					image != null || recordHelper.hasRocord())
					upload(1);
				else
					showMessage("没有内容！");
			}else{
				String title = titleEdit.getText().toString();
				if(title == null || title.equals(""))
				{
					showMessage("没有标题！");
					return;
				}
				String text = textEdit.getText().toString();
				if((text != null && !text.equals("")) ||
					image != null || recordHelper.hasRocord())
				{
					if(courseId == null)
						showMessage("请选择课程！");
					else
						upload(0);
				}
				else
					showMessage("没有内容！");
			}
		}
	};
	
	/**
	 * Collects form fields into params and binary parts into data, then hands both to HttpHelper;
	 * the int parameter hides the type field and is sent as the "type" field.
	 */
	public void upload(int type)
	{
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> data = new HashMap<String, byte[]>();
		
		params.put("k", SettingHelper.getK(MentoringEditActivity.this));
		params.put("rid", SettingHelper.getRoomID(MentoringEditActivity.this));
		params.put("type", type + "");
		// The title is visible only in question mode, so answers never send one.
		if(titleEdit.getVisibility() == View.VISIBLE)
			params.put("title", titleEdit.getText().toString());
		params.put("txt", textEdit.getText().toString());
		String qid = getIntent().getStringExtra("qid");
		if(qid != null)
			params.put("qid", qid);
		if(courseId != null)
			params.put("fid", courseId);
		if(teacherId != null)
			params.put("tid", teacherId);
		if(image != null)
		{
			// Gives 100 for images up to 1024 wide and less for wider ones, e.g. width 2048 gives
			// 1024 / 2048 * 100 = 50, while width 800 gives 128, capped to 100.
			int percent = (int) Math.min(100, 1024.0 / image.getWidth() * 100);
			LOG.D("upload image: " + image.getWidth() + "|" + percent);
			data.put("image.jpg", SettingHelper.getBitmapByteArray(image, percent));
		}
		if(recordHelper.hasRocord())
		{
			data.put("audio.amr", recordHelper.getVoiceByteArray());
		}
		
		HttpHelper.getInstance().upload(this, "https://api.example/ask/add", params, data, new HttpHelper.OnAsyncTaskListener(){

			@Override
			public void onSucceed(String result) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onStart() {
				// The callbacks post to mHandler, which was created on the main thread with the
				// activity, so the messages are shown there.
				mHandler.sendEmptyMessage(0);
			}

			@Override
			public void onProgressUpdate(double percent) {
				
			}

			@Override
			public void onFailed(String message) {
				mHandler.sendEmptyMessage(1);
				// Clearing the flag lets the user press submit again after a failure.
				isUploading = false;
				LOG.D("MentorringEditActivity", message);
			}});
		isUploading = true;
	}
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				// Skips the message when the activity is already finishing.
				if(!isFinishing())
					showMessage("开始上传");
				break;
			case 1:
				if(!isFinishing())
					showMessage("上传失败");
				break;
			}
		}
		
	};
	
	@Override
	protected void onResume() {
		// Starts the 100 ms polling loop; onStop removes it, so no recording is started while the
		// screen is stopped.
		speakHandler.post(speakRunnable);
		super.onResume();
	}

	@Override
	protected void onStop() {
		speakHandler.removeCallbacks(speakRunnable);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Recording and playback are both stopped before the helper is released.
		recordHelper.stopRecording();
		recordHelper.stopPlaying();
		recordHelper.release();
		super.onDestroy();
	}

	View.OnTouchListener touchSpeak = new View.OnTouchListener() {
		float w, h, x, y;
		
		
		public boolean hasStarted = false;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The view size is read on the first touch and cached for the bounds test below.
			if(w == 0 || h == 0)
			{
				w = v.getWidth();
				h = v.getHeight();
			}
			x = event.getX();
			y = event.getY();
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// The finger counts as speaking only while it stays inside the button and the
				// button is visible, so sliding out ends the recording on the next poll; UP,
				// CANCEL and other actions fall to default and clear the flag.
				if(btnRecord.getVisibility() == View.VISIBLE)
				{
					if(x > 0 && x < w
							&& y > 0 && y < h)
						inSpeaking = true;
					else
						inSpeaking = false;
				}else
					inSpeaking = false;
				break;
			default:
				inSpeaking = false;
			}
			// Consuming every event keeps MOVE and UP coming to this listener after DOWN.
			return true;
		}
		
		public void start()
		{
			recordHelper.startRecording();
			hasStarted = true;
		}

		private void stop() {
			recordHelper.stopRecording();
			hasStarted = false;
		}
		
	};
	
	/**
	 * Written only by the touch listener and read by speakRunnable and by the recording start
	 * callback.
	 */
	boolean inSpeaking = false;
	
	Handler speakHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				// The isRecording check keeps repeated ticks from restarting a recording already
				// in progress.
				if(!recordHelper.isRecording())
					recordHelper.startRecording();
				break;
			case 1:
				// A stop is sent on every tick while not speaking, so letting go ends the
				// recording within about 100 ms.
				recordHelper.stopRecording();
				break;
			}
			
			
		}
		
	};
	
	// polls the touch state every 100 ms and starts or stops recording accordingly
	Runnable speakRunnable = new Runnable(){

		@Override
		public void run() {
			if(inSpeaking)
				speakHandler.sendEmptyMessage(0);
			else
				speakHandler.sendEmptyMessage(1);
			// Reschedules itself, so the loop runs until onStop removes the callback.
			speakHandler.postDelayed(this, 100);
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK)
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			// inSampleSize 2 decodes at half width and half height, a quarter of the pixels,
			// before the image is shown and uploaded.
			opt.inSampleSize = 2;
			switch(requestCode)
			{
			case 536870913:
				image = BitmapFactory.decodeFile(getImageCacheFile().getPath(), opt);
				imageSelect.setImageBitmap(image);
				imageRemove.setVisibility(View.VISIBLE);
				break;
			case 536870915:
				image = BitmapFactory.decodeFile(getImageCacheFile().getPath(), opt);
				imageSelect.setImageBitmap(image);
				imageRemove.setVisibility(View.VISIBLE);
				break;	
			case 536870914:
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				// try-with-resources closes the stream; on IOException the earlier image and views
				// stay as they were.
				try (InputStream in = cr.openInputStream(uri)) {
					image = BitmapFactory.decodeStream(in, null, opt);
					imageSelect.setImageBitmap(image);
					imageRemove.setVisibility(View.VISIBLE);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				break;
			case 536870916:
				courseSelect.setText(data.getStringExtra("name"));
				// The new course id is stored first because the teacher request below uses it, and
				// its result then replaces teacherId.
				courseId = data.getStringExtra("id");
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
				params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(this)));
				params.add(new BasicNameValuePair("fid", courseId));
				new DoGetTeacherList(this, params, "https://api.example/folder/teacher").execute();
				break;
			case 536870917:
				teacherSelect.setText(data.getStringExtra("name"));
				teacherId = data.getStringExtra("id");
				break;
			}
		}
	}
	
	/**
	 * Fetches the teacher list for the chosen course and, once the request finishes, parses the
	 * response as a JSON array: an empty array shows "无" and clears teacherId, which makes the
	 * teacher picker refuse to open, while a non-empty array preselects its first teacher.
	 */
	class DoGetTeacherList extends DoHttpPostBase
	{

		public DoGetTeacherList(BaseActivity context,
				ArrayList<NameValuePair> params, String url) {
			super(context, params, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LOG.D("selecet teacher", getResult());
			try {
				JSONArray ja = new JSONArray(getResult());
				if(ja.length() == 0){
					teacherSelect.setText("无");
					teacherId = null;		
				}else{
					JSONObject jo = ja.getJSONObject(0);
					teacherSelect.setText(jo.getString("tname"));
					teacherId = jo.getString("tid");
				}
			} catch (JSONException e) {
				// On a parse error only a message is shown; teacherId and the teacher label keep
				// their earlier values.
				showMessage("error!!!");
			}
		}
		
	}

}
