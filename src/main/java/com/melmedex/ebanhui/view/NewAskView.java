/*
 * Form for asking a new question: title, text, optional photo, optional voice recording, a
 * required course and an optional teacher, sent together in one upload with text parameters and
 * byte attachments. onClick handles every button and starts picker activities with request codes;
 * the host activity hands their results to forResult, which stores the image or the chosen course
 * and teacher. Choosing a course starts DoGetTeacherList, which fills in that course's first
 * teacher. MediaHelper records and plays audio and reports start and stop through the two
 * callbacks registered in setData. After a successful upload, clear resets the form and the
 * manager set by setManager shows page 0.
 */
package com.melmedex.ebanhui.view;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.SelectCourseActivity;
import com.melmedex.ebanhui.activity.SelectTeacherActivity;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.MediaHelper;
import com.melmedex.ebanhui.util.SettingHelper;

import java.io.File;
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

public class NewAskView  extends BasePageView implements View.OnClickListener{

	EditText titleEdit;
	EditText textEdit;
	
	ImageView imageAdd;
	ImageView imageReviewBig;
	View imageReviewRemove;
	View imageReviewBigShow;
	GifView soundIconMove;
	ImageView soundIconNormal;
	TextView soundTime;
	View soundRemove;
	
	TextView btnCourseSelect;
	TextView btnTeacherSelect;
	
	/**
	 * Null until a course is picked; upload and the teacher picker both need it.
	 */
	String courseId;
	/**
	 * Set by DoGetTeacherList or the teacher picker; when null no tid parameter is sent.
	 */
	String teacherId;
	
	//提交
	View btnUpload;
	
	View voiceReview;
	ImageView btnVoice; 
	/**
	 * Photo decoded in forResult; null means nothing is attached.
	 */
	Bitmap image;
	MediaHelper recordHelper;
	/**
	 * Whether the next press of the sound button stops recording; the cancel and done buttons also
	 * reset it.
	 */
	boolean isRecording;
	
	View recordShow;
	GifView recordGif;
	TextView voiceTime;
	TextView btnRecordCancel;
	TextView btnRecordDone;
	
	View bigRemove;
	
	/**
	 * Supplied through setManager and used after a successful upload.
	 */
	ViewPagerManager manager;
	
	boolean hasData;

	public NewAskView(BaseActivity activity) {
		super(activity);
		thisView = activity.getLayoutInflater().inflate(R.layout.page_ask, null);
		titleEdit = (EditText) thisView.findViewById(R.id.ask_edit_title);
		textEdit = (EditText) thisView.findViewById( R.id.ask_edit_text);
		soundIconMove = (GifView) thisView.findViewById(R.id.ask_sound_icon_move);
		soundIconMove.setGifImage(R.drawable.voice_move);
		soundIconNormal = (ImageView) thisView.findViewById(R.id.ask_sound_icon_normal);
		soundTime = (TextView) thisView.findViewById(R.id.ask_sound_time);
		soundRemove = thisView.findViewById(R.id.ask_sound_remove);
		soundRemove.setOnClickListener(this);
		imageAdd = (ImageView)thisView.findViewById(R.id.image_add);
		imageAdd.setOnClickListener(this);
		voiceReview = thisView.findViewById(R.id.ask_sound_review);
		voiceReview.setOnClickListener(this);
		voiceReview.setVisibility(View.GONE);
		btnVoice = (ImageView)thisView.findViewById(R.id.ask_sound);
		btnVoice.setOnClickListener(this);
		btnUpload = thisView.findViewById(R.id.ask_upload);
		btnUpload.setOnClickListener(this);
		btnCourseSelect = (TextView) thisView.findViewById(R.id.course_select);
		btnCourseSelect.setOnClickListener(this);
		btnTeacherSelect = (TextView) thisView.findViewById(R.id.teacher_select);
		btnTeacherSelect.setOnClickListener(this);

		imageReviewBig = (ImageView) thisView.findViewById(R.id.image_review_big);
		imageReviewRemove = thisView.findViewById(R.id.image_review_big_remove);
		imageReviewRemove.setOnClickListener(this);

		imageReviewBigShow = thisView.findViewById(R.id.image_review_big_show);
		imageReviewBigShow.setOnClickListener(this);
		hasData = false;
		
		recordGif = (GifView) thisView.findViewById( R.id.ask_record_gif);
		recordGif.setGifImage(R.drawable.sound);
		recordGif.setFocusable(false);
		btnRecordCancel = (TextView) thisView.findViewById( R.id.record_btn1);
		btnRecordCancel.setOnClickListener(this);
		btnRecordDone = (TextView) thisView.findViewById( R.id.record_btn2);
		btnRecordDone.setOnClickListener(this);
	
		
		recordShow = thisView.findViewById(R.id.record_show);
		recordShow.setVisibility(View.GONE);
		
	
		// setData runs last in the constructor so the recorder callbacks exist before any button
		// is pressed.
		recordHelper = new MediaHelper();
		setData();
	}

	public void setData() {
		// Recording start shows the record panel; stop hides it and shows the review item only if
		// a recording was kept.
		recordHelper.setRecordReview(new MediaHelper.MediaReview() {
			
			@Override
			public void stop() {
				recordShow.setVisibility(View.GONE);
				if(recordHelper.hasRocord()){
					voiceReview.setVisibility(View.VISIBLE);
					soundIconNormal.setVisibility(View.VISIBLE);
					// Duration rounded to the nearest second with integer division, treating the
					// value as milliseconds: 2600 gives 3100 / 1000 = 3, shown as 3'.
					soundTime.setText("" + (recordHelper.getVoiceTime() + 500) / 1000 + "'");
				
				}
				else{
					voiceReview.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void start() {
				recordShow.setVisibility(View.VISIBLE);
				voiceReview.setVisibility(View.GONE);
				
			}
		});
		
		// Playback start and stop swap the still icon for the animated one and back.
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
		
		if(hasData){
			
		}
	}

	/**
	 * Empties every input and drops the image and recording, so the form is ready for a new
	 * question.
	 */
	public void clear() {
		textEdit.setText("");
		titleEdit.setText("");
		image = null;
		recordHelper.remove();
		voiceReview.setVisibility(View.GONE);
		// The add button gets its placeholder back and the large preview is given null, which
		// clears it.
		imageAdd.setImageResource(R.drawable.ask_image_add);
		imageReviewBig.setImageBitmap(image);
		imageReviewBigShow.setVisibility(View.GONE);
		
		courseId = null;
		btnCourseSelect.setText("所属课程");
		teacherId = null;
		btnTeacherSelect.setText("指定老师");
	}
	
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.course_select:
				activity.startActivityForResult(new Intent(activity, SelectCourseActivity.class), 285212676);
				break;
			case R.id.teacher_select:
				// The teacher picker needs a course, and a teacher id from the course's teacher
				// list; without one a message is shown instead.
				if(courseId == null){
					SettingHelper.showMessage("请先选择课程");
				}
				else{
					if(teacherId == null){
						SettingHelper.showMessage("该课程暂无可选老师");
					}
					else{
						Intent intent = new Intent(activity, SelectTeacherActivity.class);
						intent.putExtra("fid", courseId);
						activity.startActivityForResult(intent, 285212677);
					}
				}
				break;
			case R.id.image_add:
				// With a photo, the first press opens the large preview; without one, the
				// selection dialog is shown and its result comes back through forResult.
				if(image != null){
					imageReviewBigShow.setVisibility(View.VISIBLE);
				}
				else{
					activity.showImageSelectDialog(285212672);
				}
				break;
			case R.id.ask_sound:
				// The same button starts and stops recording, flipping isRecording each time.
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
				// Tapping the review item toggles playback of the recording.
				if(recordHelper.isPlaying()){
					recordHelper.stopPlaying();
				}
				else{
					recordHelper.startPlaying();
				}
				break;
			case R.id.ask_sound_remove:
				recordHelper.remove();
				voiceReview.setVisibility(View.GONE);
				break;
			case R.id.ask_upload:
				
				String title = titleEdit.getText().toString();
				
				// Checks run in order: a title, then some content (text, photo or recording), then
				// a course; the first one missing is reported.
				if(title == null || title.equals("")){
					activity.showMessage("没有标题！");
				}
				else{
					String text = textEdit.getText().toString();
					if((text == null || text.equals("")) && image == null && !recordHelper.hasRocord()){
						activity.showMessage("没有内容！");
					}
					else{
							if(courseId == null){
								activity.showMessage("请选择课程！");
							}
							else{
								Map<String, String> params = new HashMap<String, String>();
								Map<String, byte[]> bytesMap = new HashMap<String, byte[]>();
								params.put("k", SettingHelper.getK(activity));
								params.put("rid", SettingHelper.getRoomID(activity));
								params.put("type", "0");
								params.put("fid", courseId);
								if(teacherId != null){
									params.put("tid", teacherId);
								}
								params.put("title", title);
								params.put("txt", text);
							
								
								if(image != null){
									// scale images wider than 1024px down to that width
									int scale = (int)Math.min(100d, (1024d / image.getWidth()) * 100d);
									LOG.D("upload image: " + image.getWidth() + "|" + scale);
									// Attachment keys are file names, one per photo and recording.
									bytesMap.put("image.jpg", SettingHelper.getBitmapByteArray(image, scale));
								}
								
								if(recordHelper.hasRocord()){
									bytesMap.put("audio.amr", recordHelper.getVoiceByteArray());
								}
								
								HttpHelper.getInstance().upload(activity, "https://i.service.example/ask/add", params, bytesMap, new HttpHelper.OnAsyncTaskListener() {
									
									@Override
									public void onSucceed(String result) {
										activity.showMessage("上传成功");
										// The form is cleared and the pager goes to page 0 only on
										// success; a failure keeps the input for another try.
										clear();
										manager.setPageView(0);
									}
									
									@Override
									public void onStart() {
										activity.showMessage("开始上传");
									}
									
									@Override
									public void onProgressUpdate(double progress) {
										
									}
									
									@Override
									public void onFailed(String errorMessage) {
										activity. showMessage("上传失败");
									}
								});
							}
						}
					}
				break;
			case R.id.image_review_big_show:
				// Tapping the large preview hides it again.
				imageReviewBigShow.setVisibility(View.GONE);
				break;
			case R.id.image_review_big_remove:
				// Removing the photo resets the same views as clear does for the image.
				image = null;
				imageAdd.setImageResource(R.drawable.ask_image_add);
				imageReviewBig.setImageBitmap(image);
				imageReviewBigShow.setVisibility(View.GONE);
				break;
			case R.id.record_btn1:
				// Cancel discards the recording while done keeps it; both reset isRecording so the
				// next press starts a new one.
				recordHelper.cancel();
				isRecording = false;
				break;
			case R.id.record_btn2:
				recordHelper.stopRecording();
				isRecording = false;
				break;
			
		}
		

	}

	public void forResult(Intent data, int requestCode) {
		// inSampleSize 2 decodes at half width and height, so a 4000 by 3000 photo becomes 2000 by
		// 1500.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 2;
		
		switch (requestCode) {
		case 285212674:
			Uri uri = data.getData();
			ContentResolver cr = activity.getContentResolver();
			// The stream from the returned URI is closed by try-with-resources; on IOException the
			// trace is printed and image keeps its old value.
			try (InputStream in = cr.openInputStream(uri)) {
				image = BitmapFactory.decodeStream(in, null,
						opt);
				imageAdd.setImageBitmap(image);
				imageReviewBig.setImageBitmap(image);
			} catch (IOException e) {
				e.printStackTrace();
			} 
			break;
		// This code has no body and falls through, so both codes read the activity's image cache
		// file.
		case 285212673:

		case 285212675:
			File temp = activity.getImageCacheFile();
			image = BitmapFactory.decodeFile(temp.getPath(), opt);
			imageAdd.setImageBitmap(image);
			imageReviewBig.setImageBitmap(image);

			break;
		case 285212676:
			// The picker returns the course's name and id as extras; the teacher list for that
			// course is requested right away.
			btnCourseSelect.setText(data.getStringExtra("name"));
			courseId = data.getStringExtra("id");
			
			ArrayList<NameValuePair> ps = new ArrayList<NameValuePair>();
			ps.add(new BasicNameValuePair("k", SettingHelper.getK(activity)));
			ps.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(activity)));
			ps.add(new BasicNameValuePair("fid", courseId));
			DoGetTeacherList doGetTeacherList = new DoGetTeacherList(activity, ps, "https://i.service.example/folder/teacher");
			doGetTeacherList.execute();
			
			break;
		case 285212677:
			// A teacher picked here replaces the default from DoGetTeacherList.
			btnTeacherSelect.setText(data.getStringExtra("name"));
			teacherId = data.getStringExtra("id");
			
			break;
		}
		
	}

	/**
	 * Loads the teachers of the chosen course and takes the first one as the default.
	 */
	class DoGetTeacherList extends DoHttpPostBase {

		public DoGetTeacherList(BaseActivity activity,
				ArrayList<NameValuePair> ps, String url) {
			super(activity, ps, url);
		
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LOG.D("selecet teacher", getResult());

			try {
				JSONArray array = new JSONArray(getResult());
			
				if(array.length() == 0){
					// No teachers: the label is set and teacherId is nulled, so the teacher button
					// then only shows a message.
					btnTeacherSelect.setText("无");
					teacherId = null;
				}
				else{
					JSONObject object = array.getJSONObject(0);
					btnTeacherSelect.setText(object.getString("tname"));
					teacherId = object.getString("tid");
				}
	
			} catch (JSONException e) {
				// A reply that isn't a JSON array only shows an error message; the teacher fields
				// stay as they were.
				activity.showMessage("error!!!");
			}
			
		}
		
	}
	/**
	 * Must be called before an upload succeeds, since onSucceed switches pages through it.
	 */
	public void setManager(ViewPagerManager manager) {
		this.manager = manager;
	}
	

	
	
	
}
