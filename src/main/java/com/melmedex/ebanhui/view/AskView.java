/*
 * Builds the page for composing a question, which holds a title, body text, an optional picture
 * and an optional voice recording tied to a chosen course, and sends them in one upload call. The
 * constructor inflates the layout, wires the buttons to onClick and calls setData. setData hooks
 * MediaHelper's record and play callbacks to the preview views and fetches the course list while
 * hasData is false. The activity must pass picture and course results into forResult, which fills
 * image or courseId. After a successful upload, clear() resets the form and the ViewPagerManager
 * returns to page 0.
 */
package com.melmedex.ebanhui.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.SelectCourseActivity;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.MediaHelper;
import com.melmedex.ebanhui.util.SettingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskView extends BasePageView implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Owns the voice recording: setData sets its record and play callbacks, and at upload time it
	 * supplies the bytes and the duration.
	 */
	MediaHelper recordHelper;
	EditText titleEdit;
	EditText textEdit;
	GifView soundIconMove;
	ImageView soundIconNormal;
	TextView soundTime;
	View soundRemove;

	/**
	 * Thumbnail of the chosen picture, shown only while a picture exists; clicking it reveals the
	 * full-size preview layer imageReviewBigShow.
	 */
	ImageView imageReviewSmall;
	View imageReviewSmallRemove;

	View voiceReview;
	/**
	 * Its background switches between the has-item and no-item drawables; removing one attachment
	 * restores no-item only when the other attachment is also gone.
	 */
	View askReview;
	TextView btnCamera;
	TextView btnPhoto;
	TextView btnVoice;
	TextView btnDraw;
	TextView voiceTime;

	View bigRemove;
	View smallRemove;
	View btnUpload;
	TextView btnSelect;

	ImageView imageReviewBig;
	View imageReviewRemove;
	View imageReviewBigShow;

	ListView courseSelectList;
	View courseSelectListShow;
	/**
	 * Becomes true only after the course-list JSON parses without error; while it is false, each
	 * setData call starts a new fetch.
	 */
	boolean hasData;

	/**
	 * Parallel lists filled in the same order by DoGetCourseList, so one position selects a
	 * course's name from the first list and its id from the second.
	 */
	List<String> courseNameList;
	List<String> courseIdList;
	ArrayAdapter<String> adapter;
	GifView recordGif;
	/**
	 * Null until a course is picked through onItemClick or forResult; the upload refuses to send
	 * while it is null, and clear() resets it.
	 */
	String courseId;

	/**
	 * 录音标志
	 */

	boolean isRecording;
	/**
	 * Must be set through setManager before an upload succeeds, because onSucceed calls
	 * setPageView(0) on it.
	 */
	ViewPagerManager manager;

	/**
	 * Picture shared by both preview ImageViews and the upload; null means no picture is attached.
	 */
	Bitmap image;

	public AskView(BaseActivity activity) {
		super(activity);

		thisView = activity.getLayoutInflater().inflate(R.layout.page_ask2, null);

		titleEdit = ((EditText) thisView.findViewById(R.id.ask_edit_title));
		textEdit = ((EditText) thisView.findViewById(R.id.ask_edit_text));

		soundIconMove = (GifView) thisView.findViewById(R.id.ask_sound_icon_move);
		soundIconMove.setGifImage(R.drawable.voice_move);
		soundIconNormal = (ImageView) thisView.findViewById(R.id.ask_sound_icon_normal);
		soundTime = ((TextView) thisView.findViewById(R.id.ask_sound_time));
		soundRemove = thisView.findViewById(R.id.ask_sound_remove);
		soundRemove.setOnClickListener(this);

		imageReviewSmall = (ImageView) thisView.findViewById(R.id.ask_image_review_small);
		imageReviewSmall.setOnClickListener(this);
		imageReviewSmallRemove = (ImageView) thisView.findViewById(R.id.ask_image_review_small_remove);
		imageReviewSmallRemove.setOnClickListener(this);

		voiceReview = thisView.findViewById(R.id.ask_sound_review);
		voiceReview.setOnClickListener(this);
		askReview = thisView.findViewById(R.id.ask_review);
		btnCamera = ((TextView) thisView.findViewById(R.id.ask_camera));
		btnCamera.setOnClickListener(this);
		btnPhoto = ((TextView) thisView.findViewById(R.id.ask_photo));
		btnPhoto.setOnClickListener(this);
		btnVoice = ((TextView) thisView.findViewById(R.id.ask_sound));
		btnVoice.setOnClickListener(this);
		btnDraw = ((TextView) thisView.findViewById(R.id.ask_draw));
		btnDraw.setOnClickListener(this);

		btnUpload = thisView.findViewById(R.id.ask_upload);
		btnUpload.setOnClickListener(this);

		btnSelect = ((TextView) thisView.findViewById(R.id.course_select));
		btnSelect.setOnClickListener(this);

		imageReviewBig = (ImageView) thisView.findViewById(R.id.image_review_big);
		imageReviewRemove = thisView.findViewById(R.id.image_review_big_remove);
		imageReviewRemove.setOnClickListener(this);
		imageReviewBigShow = thisView.findViewById(R.id.image_review_big_show);
		imageReviewBigShow.setOnClickListener(this);

		courseSelectList = (ListView) thisView.findViewById(R.id.course_select_list);
		courseSelectList.setOnItemClickListener(this);
		courseSelectListShow = thisView.findViewById(R.id.course_select_list_show);
		courseSelectListShow.setOnClickListener(this);

		hasData = false;

		recordGif = (GifView) thisView.findViewById(R.id.ask_record_gif);
		recordGif.setGifImage(R.drawable.recording);
		recordGif.setFocusable(false);

		recordHelper = new MediaHelper();
		// Runs last because its callbacks and the course request use the views and recordHelper
		// assigned above.
		setData();
	}

	@Override
	public void setData() {

		// On stop, shows the voice preview with its duration only when a recording exists and
		// hides it otherwise; on start, shows the recording animation and hides any earlier
		// preview.
		recordHelper.setRecordReview(new MediaHelper.MediaReview() {

			@Override
			public void stop() {
				recordGif.setVisibility(View.GONE);
				if (recordHelper.hasRocord()) {
					voiceReview.setVisibility(View.VISIBLE);
					soundIconNormal.setVisibility(View.VISIBLE);
					askReview.setBackgroundResource(R.drawable.ask_review_has_item_bg);
					// Adding 500 before dividing makes integer division round to the nearest value
					// instead of down, so 2600 shows 3' and 2400 shows 2'.
					soundTime.setText(((recordHelper.getVoiceTime() + 500) / 1000) + "'");
				} else {
					voiceReview.setVisibility(View.GONE);
				}
			}

			@Override
			public void start() {
				recordGif.setVisibility(View.VISIBLE);
				voiceReview.setVisibility(View.GONE);
			}
		});

		// Playback swaps the static sound icon for the animated one and swaps them back when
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

		// Reset so that the next ask_sound click starts a recording rather than stopping one.
		isRecording = false;

		if (!hasData) {

			courseNameList = new ArrayList<>();
			courseIdList = new ArrayList<>();

			// The adapter is backed by courseNameList, so names appended in onPostExecute appear
			// after notifyDataSetChanged.
			adapter = new ArrayAdapter<String>(activity, R.layout.item_ask_course_select_list, courseNameList);
			courseSelectList.setAdapter(adapter);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("k", SettingHelper.getK(activity)));
			params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(activity)));
			params.add(new BasicNameValuePair("type", "1"));
			LOG.D("ask:start get list");
			// The list request sends the stored k and room id with type 1, while the upload below
			// sends type 0 to another endpoint.
			new DoGetCourseList(activity, params, "https://i.school.example/folder").execute();

		}

	}

	public void clear() {
		textEdit.setText("");
		titleEdit.setText("");
		image = null;
		recordHelper.remove();

		voiceReview.setVisibility(View.GONE);
		// Passing the now-null image empties both preview ImageViews.
		imageReviewSmall.setImageBitmap(image);
		imageReviewBig.setImageBitmap(image);
		imageReviewBigShow.setVisibility(View.GONE);
		imageReviewSmallRemove.setVisibility(View.GONE);
		imageReviewSmall.setVisibility(View.GONE);

		askReview.setBackgroundResource(R.drawable.ask_review_no_item_bg);
		courseId = null;
		btnSelect.setText("选择课程");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.course_select:
			Intent intent = new Intent(activity, SelectCourseActivity.class);
			// forResult handles this same request code by reading the course name and id extras.
			activity.startActivityForResult(intent, 285212676);
			break;
		case R.id.course_select_list_show:
			courseSelectListShow.setVisibility(View.GONE);
			break;
		case R.id.ask_sound:
			// isRecording alone decides whether this click stops or starts the recording;
			// recordHelper's callbacks then update the previews.
			if (isRecording) {
				recordHelper.stopRecording();
				isRecording = false;
			} else {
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
			if (imageReviewSmall.getVisibility() == View.GONE) {
				askReview.setBackgroundResource(R.drawable.ask_review_no_item_bg);
			}
			break;
		case R.id.ask_upload:
			// Checks run in order: title, then content, then course; the first failing check shows
			// a message and nothing is sent.
			String title = titleEdit.getText().toString();
			if (title == null || title.equals("")) {
				activity.showMessage("没有标题！");
			} else {
				String text = textEdit.getText().toString();
				// Content counts as present when any one of text, picture or recording exists, so
				// a picture alone with empty text passes.
				if ((text == null || text.equals("")) && image == null && !recordHelper.hasRocord()) {
					activity.showMessage("没有内容！");
				} else {
					if (courseId == null) {

						activity.showMessage("请选择课程！");

					} else {
						Map<String, String> param = new HashMap<>();
						Map<String, byte[]> fileBytes = new HashMap<String, byte[]>();
						param.put("k", SettingHelper.getK(activity));
						param.put("rid", SettingHelper.getRoomID(activity));
						param.put("type", "0");
						param.put("fid", courseId);
						param.put("title", title);
						// txt may be an empty string when the question is only a picture or a
						// recording.
						param.put("txt", text);
						if (image != null) {
							// Pictures at most 1024 wide get 100 and wider ones get proportionally
							// less: width 2048 gives 50, width 3000 gives 34.13 and is cast to 34.
							int percent = (int) Math.min(100.0, 1024.0 / image.getWidth() * 100);
							LOG.D("upload image: " + image.getWidth() + "|" + percent);
							fileBytes.put("image.jpg", SettingHelper.getBitmapByteArray(image, percent));
						}
						if (recordHelper.hasRocord()) {
							// Only attachments that exist are added, so fileBytes holds zero, one
							// or two entries.
							fileBytes.put("audio.amr", recordHelper.getVoiceByteArray());
						}

						// 上传文字、图片和录音
						HttpHelper.getInstance().upload(activity, "https://i.school.example/ask/add", param, fileBytes,
								new HttpHelper.OnAsyncTaskListener() {

									@Override
									public void onSucceed(final String result) {
										activity.showMessage("上传成功");
										// Resetting the form before switching pages means the page
										// holds no leftover input when it is shown again.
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
									public void onFailed(String error) {
										activity.showMessage("上传失败");
									}
								});

					}
				}
			}
			break;
		case R.id.ask_image_review_small:
			imageReviewBigShow.setVisibility(View.VISIBLE);
			break;
		case R.id.image_review_big_show:
			imageReviewBigShow.setVisibility(View.GONE);
			break;
		case R.id.image_review_big_remove:
		// Both remove buttons share one branch that drops the picture and hides every image
		// preview.
		case R.id.ask_image_review_small_remove:
			image = null;
			imageReviewSmall.setImageBitmap(image);
			imageReviewBig.setImageBitmap(image);
			imageReviewBigShow.setVisibility(View.GONE);
			imageReviewSmallRemove.setVisibility(View.GONE);
			imageReviewSmall.setVisibility(View.GONE);
			if (voiceReview.getVisibility() == View.GONE) {
				askReview.setBackgroundResource(R.drawable.ask_review_no_item_bg);
			}
			break;
		case R.id.ask_photo:
			// The request code goes to the activity's dialog; the result returns through
			// forResult.
			activity.showImageSelectDialog(285212672);
			break;

		default:
			break;
		}
	}

	/**
	 * Dispatches activity results by request code. Codes 285212673 and 285212675 decode the
	 * activity's image cache file, 285212674 decodes the URI in data, and 285212676 takes the
	 * course picked in SelectCourseActivity. data must be non-null for the last two codes, and any
	 * other code is ignored.
	 */
	public void forResult(Intent data, int imageCode) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		// About a quarter of the pixels are kept, so a 4000×3000 source decodes to 2000×1500.
		opt.inSampleSize = 2; // 宽高缩小为原来的一半
		switch (imageCode) {
		case 285212673:
		case 285212675:
			image = BitmapFactory.decodeFile(activity.getImageCacheFile().getPath(), opt);
			imageReviewSmall.setImageBitmap(image);
			imageReviewSmall.setVisibility(View.VISIBLE);
			imageReviewSmallRemove.setVisibility(View.VISIBLE);
			imageReviewBig.setImageBitmap(image);
			askReview.setBackgroundResource(R.drawable.ask_review_has_item_bg);
			break;
		case 285212674:
			Uri uri = data.getData();
			// An IOException from opening or closing the stream is only printed; if opening fails,
			// the previous image and previews stay as they were.
			try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
				image = BitmapFactory.decodeStream(in, null, opt);
				imageReviewSmall.setImageBitmap(image);
				imageReviewSmall.setVisibility(View.VISIBLE);
				imageReviewSmallRemove.setVisibility(View.VISIBLE);
				imageReviewBig.setImageBitmap(image);
				askReview.setBackgroundResource(R.drawable.ask_review_has_item_bg);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 285212676:
			btnSelect.setText(data.getStringExtra("name"));
			courseId = data.getStringExtra("id");
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes both parallel lists, which DoGetCourseList fills together.
		btnSelect.setText(courseNameList.get(position));
		courseId = courseIdList.get(position);
		courseSelectListShow.setVisibility(View.GONE);
	}

	/**
	 * Returns true only when the touch lies at least 10 pixels inside every edge of v; on a view
	 * 100 wide, x = 5 and x = 95.5 both return false.
	 */
	private boolean checkTouth(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float w = v.getWidth();
		float h = v.getHeight();
		if (x < 10 || y < 10 || x > w - 10 || y > h - 10) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Posts the course-list request through DoHttpPostBase and, in onPostExecute, appends each
	 * returned course to the parallel lists.
	 */
	class DoGetCourseList extends DoHttpPostBase {

		public DoGetCourseList(BaseActivity activity, ArrayList<NameValuePair> params, String url) {
			super(activity, params, url);
			LOG.D("ask:DoGetCourseList create");
		}

		@Override
		protected Void doInBackground(Void... params) {
			LOG.D("ask:DoGetCourseList run");
			return super.doInBackground(params);
		}

		@Override
		protected void onCancelled() {
			LOG.D("ask:DoGetCourseList onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			LOG.D("ask:" + getResult());
			try {
				// Expects a JSON array of objects that each have name and fid; a parse failure
				// shows an error message and leaves hasData false, so the next setData tries
				// again.
				JSONArray jsonArray = new JSONArray(getResult());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					courseNameList.add(item.getString("name"));
					courseIdList.add(item.getString("fid"));
					LOG.D("ask:" + item.getString("name") + "|" + item.getString("fid"));
				}
				// Without this call the ListView would not show the names just appended to the
				// adapter's backing list.
				adapter.notifyDataSetChanged();
				hasData = true;
			} catch (JSONException e) {
				activity.showMessage("error!!!");
			}
		}
	}

	public void setManager(ViewPagerManager manager) {
		this.manager = manager;
	}
}
