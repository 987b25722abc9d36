/*
 * Shows a courseware page in a WebView, with a comment box and a small voice player. onCreate
 * either loads the page URL straight from the intent or posts k and id to a course endpoint
 * through DoGetUrl, which returns the page URL and a player URL. Downloads started by the page are
 * routed by the file name's last three characters: mp3 is streamed through one shared MediaPlayer,
 * and anything else goes to an ACTION_VIEW intent. The player is prepared asynchronously;
 * onPrepared starts it and shows the bar, and onCompletion releases it. The comment button toggles
 * an editor and emoji row, and a second tap sends the text through postComment and DoPostComment,
 * which reloads the page on success.
 */
package com.melmedex.ebanhui.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CourswareDetailActivity extends BaseActivity implements
		OnClickListener, OnPreparedListener, OnCompletionListener {

	TopBar topBar;
	BottomBar bottomBar;
	TextView title;
	TextView comment;

	WebView webView;

	View voicePlayer;
	View voicePlayerClose;
	ImageView voicePlayerPlay;

	View[] emos;
	EditText commentEdit;
	View emoListView;

	/**
	 * Page URL shown in the WebView, taken from the intent "curl" extra or from the DoGetUrl
	 * response.
	 */
	String curl;
	/**
	 * Player URL from the DoGetUrl response, passed to PlayerActivity; it stays null when the page
	 * came straight from the intent.
	 */
	String purl;
	DownloadManager downloadManager;

	/**
	 * Id returned by enqueue in showPreview; it is only stored.
	 */
	long downloadId;

	/**
	 * Created on the first mp3 link and set back to null after release, so null means no clip is
	 * loaded.
	 */
	MediaPlayer mediaPlayer;
	String extension;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The player is stopped only while playing, but it is always released before the activity
		// goes away.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_coursware_detail);
		hasLoadingView = true;

		topBar = new TopBar(this, "", true);

		bottomBar = new BottomBar(this);
		bottomBar.setCount(null);
		bottomBar.setSelectedItem(0);

		title = (TextView) findViewById(R.id.courseware_detail_title);
		title.setText(getIntent().getStringExtra("title"));

		webView = (WebView) findViewById(R.id.courseware_detail_web);
		SettingHelper.setWebView(this, webView);
		// Any touch on the page collapses the comment editor and restores the button. Returning
		// false lets the WebView still handle the touch for scrolling and links. The fields used
		// here are assigned later in onCreate, before any touch can arrive.
		webView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				commentEdit.setVisibility(View.GONE);
				emoListView.setVisibility(View.GONE);
				comment.setText("发表评论");
				comment.setTextColor(getResources().getColor(R.color.text_gray));
				comment.setBackgroundColor(Color.WHITE);
				return false;
			}
		});
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				LOG.D("DownloadListener", "url = " + url);
				LOG.D("DownloadListener", "userAgent = " + userAgent);
				LOG.D("DownloadListener",
						"contentDisposition = " + contentDisposition);
				LOG.D("DownloadListener", "mimetype = " + mimetype);
				LOG.D("DownloadListener", "contentLength = " + contentLength);

				// Takes everything after the first 21 characters, so "attachment; filename=a.mp3"
				// gives "a.mp3". With no header, or one too short to hold a name, the name is taken
				// from the url.
				if (contentDisposition == null || contentDisposition.length() <= 21) {
					contentDisposition = "attachment; filename=" + URLUtil.guessFileName(url, null, mimetype);
				}
				String fileName = contentDisposition.substring(21);
				LOG.D("DownloadListener", "fileName = " + fileName);

				// The type is the header's last three characters, so "a.mp3" gives "mp3". The
				// check is case-sensitive, so "A.MP3" takes the ACTION_VIEW branch.
				String fileType = contentDisposition.substring(contentDisposition.length()-3);
				LOG.D("DownloadListener", "fileType = " + fileType);

				if (fileType.equals("mp3")) {
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
					}
					// While a clip is playing, further mp3 links are ignored. A paused one is reset first.
					if (!mediaPlayer.isPlaying()) {
						try {
							mediaPlayer.reset();
							mediaPlayer.setDataSource(url);
							mediaPlayer.setOnPreparedListener(CourswareDetailActivity.this);
							mediaPlayer.setOnCompletionListener(CourswareDetailActivity.this);
							// Playback does not start here; onPrepared starts it once the stream
							// is ready.
							mediaPlayer.prepareAsync();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Non-mp3 files are handed to whatever app can view the URL, rather than
					// downloaded here.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			}
		});

		showLoading(true);
		// A missing "type" extra counts as 0, the request route; any value other than 0 or 1 loads
		// nothing.
		int type = getIntent().getIntExtra("type", 0);
		switch (type) {
		case 1:
			curl = getIntent().getStringExtra("curl");
			LOG.D("curl", curl);
			// A network state of -1 is treated as offline, and no request is made.
			if (HttpHelper.getInstance().getNetworkState(this) == -1) {
				SettingHelper.showMessage("网络异常，请检查");
			} else {
				webView.loadUrl(curl);
			}
			break;
		case 0:
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("k", SettingHelper
					.getK(CourswareDetailActivity.this)));
			params.add(new BasicNameValuePair("id", getIntent()
					.getStringExtra("id")));
			// The page loads only when this request's response arrives, in DoGetUrl.onPostExecute.
			new DoGetUrl(CourswareDetailActivity.this, params,
					"https://api.courseapp.example/course").execute();
			break;
		default:
			break;
		}

		comment = (TextView) findViewById(R.id.courseware_detail_comment);
		comment.setOnClickListener(this);

		commentEdit = (EditText) findViewById(R.id.courseware_detail_comment_edit);
		// Relies on the ids emo0 to emo14 being consecutive integers, so R.id.emo0 + i reaches
		// each of the 15 views.
		emos = new View[15];
		for (int i = 0; i < emos.length; i++) {
			emos[i] = findViewById(R.id.emo0 + i);
			emos[i].setOnClickListener(this);
		}
		emoListView = findViewById(R.id.courseware_detail_emo_list);
		emoListView.setVisibility(View.GONE);

		voicePlayerClose = findViewById(R.id.web_voice_player_close);
		voicePlayerClose.setOnClickListener(this);
		voicePlayerPlay = (ImageView) findViewById(R.id.web_voice_player_play);
		voicePlayerPlay.setOnClickListener(this);
		voicePlayer = findViewById(R.id.web_voice_player);
		voicePlayer.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_voice_player_close:
			// The player is released only if it is playing; a paused clip stays loaded and only
			// the bar is hidden.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			voicePlayer.setVisibility(View.GONE);
			break;
		case R.id.web_voice_player_play:
			// Toggles playback and swaps the icon to show the action the next tap will take.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				voicePlayerPlay.setImageResource(R.drawable.web_voice_player_play);
			} else {
				mediaPlayer.start();
				voicePlayerPlay.setImageResource(R.drawable.web_voice_player_pause);
			}
			break;
		case R.layout.btn_simple:
			LOG.D("filetype", getIntent().getStringExtra("filetype"));
			// Only flv files open PlayerActivity, which gets purl, the courseware id and the
			// displayed title.
			if (getIntent().getStringExtra("filetype").equals("flv")) {
				Intent intent = new Intent(this, PlayerActivity.class);
				intent.putExtra("url", purl);
				intent.putExtra("id", getIntent().getStringExtra("id"));
				intent.putExtra("title", title.getText().toString());
				startActivity(intent);
			}
			break;
		case R.id.courseware_detail_comment:
			// The first tap opens the editor and turns the button into a send button. The second
			// tap sends the text and collapses the editor.
			if (commentEdit.getVisibility() == View.GONE) {
				commentEdit.setVisibility(View.VISIBLE);
				emoListView.setVisibility(View.VISIBLE);
				commentEdit.requestFocus();
				comment.setText("发送");
				comment.setTextColor(Color.WHITE);
				comment.setBackgroundResource(R.drawable.btn_login_ebh);
			} else {
				String text = commentEdit.getText().toString();
				// Empty text is not sent, but the editor still collapses.
				if (text != null && !text.equals("")) {
					postComment(text);
				}
				commentEdit.setVisibility(View.GONE);
				emoListView.setVisibility(View.GONE);
				comment.setText("发表评论");
				comment.setTextColor(getResources().getColor(R.color.text_gray));
				comment.setBackgroundColor(Color.WHITE);
				comment.requestFocus();
			}
			break;
		// Each emoji inserts a bracketed token at the end of the text, not at the cursor.
		case R.id.emo0:
			commentEdit.getText().append("[emo0]");
			break;
		case R.id.emo1:
			commentEdit.getText().append("[emo1]");
			break;
		case R.id.emo2:
			commentEdit.getText().append("[emo2]");
			break;
		case R.id.emo3:
			commentEdit.getText().append("[emo3]");
			break;
		case R.id.emo4:
			commentEdit.getText().append("[emo4]");
			break;
		case R.id.emo5:
			commentEdit.getText().append("[emo5]");
			break;
		case R.id.emo6:
			commentEdit.getText().append("[emo6]");
			break;
		case R.id.emo7:
			commentEdit.getText().append("[emo7]");
			break;
		case R.id.emo8:
			commentEdit.getText().append("[emo8]");
			break;
		case R.id.emo9:
			commentEdit.getText().append("[emo9]");
			break;
		case R.id.emo10:
			commentEdit.getText().append("[emo10]");
			break;
		case R.id.emo11:
			commentEdit.getText().append("[emo11]");
			break;
		case R.id.emo12:
			commentEdit.getText().append("[emo12]");
			break;
		case R.id.emo13:
			commentEdit.getText().append("[emo13]");
			break;
		case R.id.emo14:
			commentEdit.getText().append("[emo14]");
			break;
		}
	}

	/**
	 * Sends the comment with the key, the room id, the courseware id as cid, and the message;
	 * offline, it only shows a message.
	 */
	public void postComment(String value) {
		if (HttpHelper.getInstance().getNetworkState(this) == -1) {
			SettingHelper.showMessage("网络异常，请检查");
		} else {
			showLoading(true);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("k", SettingHelper
					.getK(CourswareDetailActivity.this)));
			params.add(new BasicNameValuePair("rid", SettingHelper
					.getRoomID(CourswareDetailActivity.this)));
			params.add(new BasicNameValuePair("cid", getIntent()
					.getStringExtra("id")));
			params.add(new BasicNameValuePair("message", value));
			new DoPostComment(CourswareDetailActivity.this, params,
					"https://api.courseapp.example/review/add").execute();
		}
	}

	/**
	 * Downloads the URL to Downloads/Ebanhui/review.<extension> with no notification. Each call
	 * uses the same file name for a given extension.
	 */
	public void showPreview(String url, String extension) {
		this.extension = extension;
		if (downloadManager == null) {
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}

		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Ebanhui/review."
				+ extension);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		downloadId = downloadManager.enqueue(request);
	}

	/**
	 * On success, parses curl and purl from the JSON reply and loads the page. A failed request or
	 * a reply missing either key leaves the page unloaded.
	 */
	class DoGetUrl extends DoHttpPostBase {

		public DoGetUrl(BaseActivity activity, ArrayList<NameValuePair> args,
				String url) {
			super(activity, args, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LOG.D(getResult());
			if (isSucceed()) {
				try {
					JSONObject object = new JSONObject(getResult());
					curl = object.getString("curl");
					purl = object.getString("purl");
					LOG.D("curl", curl);
					webView.loadUrl(curl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Status 0 counts as success and reloads the page so the new comment appears. Any other
	 * status, or JSON that cannot be parsed, shows a failure message.
	 */
	class DoPostComment extends DoHttpPostBase {

		public DoPostComment(BaseActivity activity,
				ArrayList<NameValuePair> args, String url) {
			super(activity, args, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LOG.D("DoPostComment", getResult());
			try {
				JSONObject object = new JSONObject(getResult());
				int status = object.getInt("status");
				if (status == 0) {
					SettingHelper.showMessage("评论成功");
					webView.reload();
				} else {
					SettingHelper.showMessage("评论失败，请检查网络");
				}
			} catch (JSONException e) {
				SettingHelper.showMessage("评论失败：" + e.getMessage());
			}
			// The editor is cleared whatever the outcome, so a failed comment must be typed again.
			commentEdit.setText("");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first, and leaves the activity only when there
		// is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts the clip as soon as it is ready and shows the player bar.
		mp.start();
		voicePlayer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releases the finished player and clears the field, so the next mp3 link builds a fresh
		// MediaPlayer.
		mediaPlayer.release();
		mediaPlayer = null;
		voicePlayer.setVisibility(View.GONE);
	}

}
