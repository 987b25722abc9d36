/*
 * Plays the video at the intent's "url" with Vitamio's MediaPlayer on a SurfaceView, with overlaid
 * controls for play and pause, seeking, volume and picture size. The player is built and prepared
 * asynchronously in surfaceCreated, and onPrepared then reads the duration, starts playback,
 * starts the timer threads and sizes the picture. Three background threads share activity fields:
 * VideoTimer copies the position into timeNow, HideTimer counts down to hiding the controls, and
 * UploadTimer reports progress through DoUploadTime. View updates from those threads go through
 * playerHandler, and the play or pause status is kept in an intent extra between onStop and the
 * next surfaceCreated.
 */
package com.melmedex.ebanhui.activity;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.VerticalSeekBar;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPlayerActivity extends BaseActivity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnBufferingUpdateListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnSeekCompleteListener, View.OnTouchListener, MediaPlayer.OnCompletionListener {
	/**
	 * Message codes that the worker threads send to playerHandler, so the view changes they ask
	 * for run on the handler's thread instead of the worker's.
	 */
	private static final int MSG_VEDIO_TIMER = 12;
	private static final int MSG_HIDE_CONTROLER = 11;
	
	final String tag = "player";
	
	/**
	 * Playback state written by onStop into the intent's "status" extra and read back by
	 * surfaceCreated to decide whether to resume or show the paused frame.
	 */
	private static final int STATUS_UNKNOWN = 0;
	private static final int STATUS_PLAY = 1;
	private static final int STATUS_PAUSE = 2;
	private static final int STATUS_SEEK = 3;
	
	/**
	 * A gesture starts as UNKNOW on ACTION_DOWN and becomes VIDEO or VOICE once the finger has
	 * moved more than 50 px on either axis.
	 */
	private static final int TOUCH_MODE_UNKNOW = 20; 
	private static final int TOUCH_MODE_VIDEO = 21;
	private static final int TOUCH_MODE_VOICE = 22;
	private static final int TOUCH_MODE_CLICK = 23;
	
	/** 拍按一次返回键的时间差，拍按两次则finish()*/
	long exitTime = 0; 
	/** 触摸模式 */
	int touchMode = TOUCH_MODE_UNKNOW;
	/** Seek时候视频触摸初始的播放时间*/
	long timeTouch;
	/** Seek时候音量触摸初始的音量*/
	int valueVoice;
	/** 触摸开始位置X*/
	float startX;
	/** 触摸开始位置Y*/
	float startY;
	/** 是否能够拖动进度条*/
	boolean canSeek = true;
	/** 是否正在SEEK,若SEEK最好不进行进度条更新操作*/
	boolean onSeeking = false;
	
	/** 播放窗口*/
	SurfaceView mPreview;
	/** 播放窗口图层*/
	SurfaceHolder holder;
	/** 顶层*/
	View playerTop;
	/** 底层*/
	View playerBottom;
	/** 返回键*/
	View btnReturn;
	/** 暂停键*/
	ImageView btnPlay;
	/** 音量滚动条*/
	VerticalSeekBar voiceSeek;
	/** Loading图标*/
	GifView loadingView;
	/** 暂停的时候截屏显示*/
	ImageView pauseReview;
	/** 播放进度条*/
	SeekBar videoSeek;
	/** 画面尺寸选择窗口*/
	View screamSelecter;
	/** 画面尺寸1按钮*/
	View scream1;
	/** 画面尺寸2按钮*/
	View scream2;
	/** 画面尺寸3按钮*/
	View scream3;
	/** 画面尺寸按钮*/
	TextView btnScream;
	/** 用于显示提示信息*/
	TextView playerMessage;
	/** 当前播放时间显示*/
	TextView timeNowShow;
	/** 总播放时间显示*/
	TextView timeTotalShow;
	/** 标题*/
	TextView title;
	/** 音量管理*/
	AudioManager mAudioManager;
	/** 当前播放位置毫秒数*/
	long timeNow;
	
	/** 总播放时间毫秒数*/
	long timeTotal;
	/** 播放进度自动更新计时线程*/
	VideoTimer videoTimer;
	/** 等待自动隐藏顶层底层布局计时线程*/
	HideTimer hideTimer;
	/** 上传进度计时线程*/
	UploadTimer uploadTimer;
	/** 视频的宽度*/
	static int videoWidth;
	/** 视频的高度*/
	static int videoHeight;
	/** SurfaceView图层的宽度*/
	int screamWidth;
	/** SurfaceView图层的高度*/
	int screamHeight;
	/** 用于播放视频*/
	MediaPlayer mMediaPlayer;
	/** 播放的路径*/
	String path;
	/** 统计视频的文件ID*/
	String id;
	/** 播放时间上传*/
	DoUploadTime doUploadTime;
	/** 画面是否停止*/
	boolean isScreamStoped = false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE) {
			
		} else {
			int or = this.getResources().getConfiguration().orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.D(tag, "onCreate");
		// Keeps the screen on for as long as the window shows, whether or not the player is
		// playing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_new_player);
		mPreview = (SurfaceView) findViewById(R.id.player_surface);
		holder = mPreview.getHolder();
		// The player needs a display, so it is created only once this callback reports the surface
		// in surfaceCreated.
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		path = getIntent().getStringExtra("url");
		LOG.D(tag, "path=" + path);
        loadingView = (GifView) findViewById(R.id.player_loading);
        loadingView.setGifImage(R.drawable.player_loading);
		btnPlay = (ImageView) findViewById(R.id.player_play);
		btnPlay.setOnClickListener(this);
		pauseReview = (ImageView) findViewById(R.id.player_pause_review);
		pauseReview.setOnClickListener(this);
		// The paused-frame image covers the surface only while paused; pauseMediaPlayer fills it
		// and startMediaPlayer hides it again.
		pauseReview.setVisibility(View.GONE);
		title = (TextView) findViewById(R.id.player_title);

		title.setText(getIntent().getStringExtra("title"));
		btnReturn = findViewById(R.id.player_return);
		btnReturn.setOnClickListener(this);
		playerMessage = (TextView) findViewById(R.id.player_message);
		playerMessage.setVisibility(View.GONE);
		videoSeek = (SeekBar) findViewById(R.id.player_video_seek);
		videoSeek.setOnSeekBarChangeListener(this);
		timeNowShow = (TextView) findViewById(R.id.player_time_now);
		timeTotalShow = (TextView) findViewById(R.id.player_time_total);
		
		btnScream = (TextView) findViewById(R.id.player_btn_scream);
		btnScream.setOnClickListener(this);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		voiceSeek = (VerticalSeekBar) findViewById(R.id.player_voice_seek);
		// The bar's range equals the music stream's volume steps, so its progress is the system
		// volume index itself.
		voiceSeek.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		voiceSeek.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		voiceSeek.setOnSeekBarChangeListener(this);
		// While the finger is down on the volume bar the auto-hide countdown is frozen, and any
		// later action resets it to the full wait; returning false lets the bar still handle the
		// touch.
		voiceSeek.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (hideTimer != null) {
						hideTimer.pause();
					}
					break;

				default:
					if (hideTimer != null) {
						hideTimer.restart();
					}
					break;
				}
				return false;
			}
		});
		scream1 = findViewById(R.id.player_scream_selecter_item1);
		scream1.setOnClickListener(this);
		scream2 = findViewById(R.id.player_scream_selecter_item2);
		scream2.setOnClickListener(this);
		scream3 = findViewById(R.id.player_scream_selecter_item3);
		scream3.setOnClickListener(this);
		screamSelecter = findViewById(R.id.player_scream_selecter);
		screamSelecter.setVisibility(View.GONE);
		playerTop = findViewById(R.id.player_top);
		playerBottom = findViewById(R.id.player_bottom);
		
		// hideTimer is still null here, so this only hides the views until onPrepared shows them.
		hideControlView();
		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// A player that already exists means the surface was recreated, for example after onStop,
		// so it is reattached and the saved status decides whether playback resumes.
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(surfaceHolder);
			switch (getMediaPlayerLastStatus()) {
			case STATUS_PLAY:
				startMediaPlayer();
				break;
			case STATUS_PAUSE:
				pauseReview.setVisibility(View.VISIBLE);
				btnPlay.setImageResource(R.drawable.player_play);
				break;
			default:
				break;
			}
			// Clearing the status lets the next onStop record fresh state.
			setMediaPlayerLastStatus(STATUS_UNKNOWN);
		} else {
			// First surface: the player is prepared asynchronously and onPrepared carries on; an
			// exception here is only printed, so onPrepared never runs and no timers start.
			mMediaPlayer = new MediaPlayer(this);
			try {
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.setDisplay(surfaceHolder);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer.prepareAsync();
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnBufferingUpdateListener(this);
				mMediaPlayer.setOnSeekCompleteListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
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
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		LOG.D(tag, "onPrepared");
		// The seek bar's maximum is the duration in milliseconds, so every progress value
		// elsewhere is a position in ms.
		timeNow = 0;
		timeNowShow.setText(getTimeString(timeNow));
		timeTotal = mMediaPlayer.getDuration();
		timeTotalShow.setText(getTimeString(timeTotal));
		videoSeek.setMax((int)timeTotal);
		startMediaPlayer();
		// startMediaPlayer just above has already created or restarted videoTimer, so the
		// videoTimer check below takes its restart branch.
		if (hideTimer == null) {
			hideTimer = new HideTimer();
			hideTimer.start();
		} else {
			hideTimer.restart();
		}
		if (videoTimer == null) {
			videoTimer = new VideoTimer();
			videoTimer.start();
		} else {
			videoTimer.restart();
		}
		// A "skip" extra in (0, timeTotal] starts playback at that position and locks seeking: the
		// bar is hidden, the total time shrinks to size 0, and canSeek false also hides the play
		// button and blocks drag seeking; with skip 30000 and a 600000 ms video, playback starts
		// at 00:30.
		long skip = getIntent().getLongExtra("skip", 0);
		if (skip <= timeTotal && skip > 0) {
			seekTo(skip);
			videoSeek.setVisibility(View.INVISIBLE);
			timeTotalShow.setTextSize(0);
			canSeek = false;
		}
        // The surface size is read here, after layout, and the video size is known only after
        // prepare; changeScream needs both and uses type 2 as the default fit.
        screamWidth = mPreview.getWidth();
        screamHeight = mPreview.getHeight();
        videoWidth = mMediaPlayer.getVideoWidth(); 
        videoHeight = mMediaPlayer.getVideoHeight(); 
        changeScream(2);
        showControlView();
        mPreview.setOnTouchListener(this);
        
        //获取统计时间需要的ID
        if (id == null) {
        	id = getIntent().getStringExtra("id");
        }
        String ftype = getIntent().getStringExtra("ftype");
		// An ftype of "10" turns off progress reporting; any other value, including none, sends a
		// report every minute with the key from SettingHelper.getK.
		if (!"10".equals(ftype)) {
			doUploadTime = new DoUploadTime(SettingHelper.getK(this), id);
			uploadTimer = new UploadTimer();
			uploadTimer.start();
		}
	}
	@Override
	protected void onResume() {
		LOG.D(tag, "onResume");
		super.onResume();
		isScreamStoped = false;
	}
	@Override
	protected void onStop() {
		LOG.D(tag, "onStop");
		super.onStop();
		
		// Only a status that is not already pending is recorded, so a second onStop before the
		// surface returns does not replace PLAY with PAUSE after the first onStop has paused the
		// player.
		if (getMediaPlayerLastStatus() == STATUS_UNKNOWN) {
			if (mMediaPlayer.isPlaying()) {
				setMediaPlayerLastStatus(STATUS_PLAY);
			} else {
				setMediaPlayerLastStatus(STATUS_PAUSE);
			}
		}
		pauseMediaPlayer();
		btnPlay.setImageResource(R.drawable.player_play);
		// While this flag is set, onSeekComplete and onBufferingUpdate only reset the play icon
		// instead of resuming playback.
		isScreamStoped = true;
	}
	@Override
	protected void onDestroy() {
		LOG.D(tag, "onDestroy");
		super.onDestroy();
		releaseMediaPlayer();
	}
	
	/**
	 * The threads are stopped before the player is released, and the final report is sent at that
	 * point with the last known position.
	 */
	private void releaseMediaPlayer() {
		if (videoTimer != null) {
			videoTimer.cancel();
			videoTimer = null;
		}
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
		if (uploadTimer != null) {
			uploadTimer.cancel();
			uploadTimer = null;
			// This final report is made only when uploadTimer was started, that is, when ftype was
			// not "10".
			doUploadTime.start(timeNow, timeTotal);
		}
		
		if (mMediaPlayer != null) {
			// VideoTimer queries the player inside the same lock, so it never meets a released one.
			synchronized (this) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}
	
	/** 但凡是暂停都要生成一个截屏放上*/
	private void pauseMediaPlayer() {
		// The frame is grabbed before pausing so the overlay shows the last picture, and
		// videoTimer is paused so the seek bar stops moving.
		pauseReview.setImageBitmap(mMediaPlayer.getCurrentFrame());
		mMediaPlayer.pause();
		if (videoTimer != null) {
			videoTimer.pause();
		}
	}
	
	/**
	 * Resumes playback, hides the paused frame and resumes or lazily creates the position thread.
	 */
	private void startMediaPlayer() {
		mMediaPlayer.start();
		pauseReview.setVisibility(View.GONE);
		btnPlay.setImageResource(R.drawable.player_pause);
		if (videoTimer != null) {
			videoTimer.restart();
		} else {
			videoTimer = new VideoTimer();
			videoTimer.start();
		}
	}
	
	/**
	 * The intent serves as storage that outlives surface destruction within this activity
	 * instance.
	 */
	private void setMediaPlayerLastStatus(int status) {
		getIntent().putExtra("status", status);
	}
	
	private int getMediaPlayerLastStatus() {
		return getIntent().getIntExtra("status", STATUS_UNKNOWN);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the paused frame toggles the controls, but it cannot show them while a seek is
		// in progress.
		case R.id.player_pause_review:
			if (playerTop.getVisibility() == View.VISIBLE) {
				hideControlView();
			} else if (!onSeeking){
				showControlView();
			}
			break;
		case R.id.player_play:
			// On pause, showControlView restarts the countdown and hideTimer.pause then freezes
			// it, so the controls stay up; on resume the countdown runs again.
			if (mMediaPlayer.isPlaying()) {
				pauseMediaPlayer();
				btnPlay.setImageResource(R.drawable.player_play);
				showControlView();
				hideTimer.pause();
			} else {
				startMediaPlayer();
				btnPlay.setImageResource(R.drawable.player_pause);
				showControlView();
			}
			break;
		case R.id.player_return:
			finish();
			break;
		case R.id.player_btn_scream:
			// videoWidth is set in onPrepared, and while it is 0 the size menu does not open
			// because changeScream needs the video dimensions.
			if (videoWidth != 0) {
				if (screamSelecter.getVisibility() == View.GONE) {
					screamSelecter.setVisibility(View.VISIBLE);
				} else {
					screamSelecter.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.player_scream_selecter_item1:
			changeScream(1);
			screamSelecter.setVisibility(View.GONE);
			// The label shown on the size button comes from the chosen item's view tag.
			btnScream.setText(v.getTag().toString());
			break;
		case R.id.player_scream_selecter_item2:
			changeScream(2);
			screamSelecter.setVisibility(View.GONE);
			btnScream.setText(v.getTag().toString());
			break;
		case R.id.player_scream_selecter_item3:
			changeScream(3);
			screamSelecter.setVisibility(View.GONE);
			btnScream.setText(v.getTag().toString());
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			turnBack();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			int value = voiceSeek.getProgress();
			value = Math.min(voiceSeek.getMax(), value + 1);
			voiceSeek.setProgress(value);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			value = Math.max(0, voiceSeek.getProgress() - 1);
			voiceSeek.setProgress(value);
			break;
		default:
			break;
		}
		return true;
	}
	
	private void turnBack() {
		long newExitTime = System.currentTimeMillis();
		//拍按一次返回键的时间差，拍按两次则finish()
		if (newExitTime - exitTime > 2 * 1000) {
			showPlayerMessage("再次按下返回键退出");
			exitTime = newExitTime;
		} else {
			finish();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (percent == 0) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.INVISIBLE);
			if (onSeeking) {
				if (!isScreamStoped) {
					startMediaPlayer();
				} else {
					btnPlay.setImageResource(R.drawable.player_play);
				}
				onSeeking = false;
			}
		}
	}
	
	/**
	 * The countdown is paused so that no hide message arrives while the controls are already
	 * hidden.
	 */
	private void hideControlView() {
		if (hideTimer != null) {
			hideTimer.pause();
		}
		playerTop.setVisibility(View.GONE);
		playerBottom.setVisibility(View.GONE);
		btnPlay.setVisibility(View.GONE);
	}
	
	private void showControlView() {
		if (hideTimer != null) {
			hideTimer.restart();
		}
		playerTop.setVisibility(View.VISIBLE);
		playerBottom.setVisibility(View.VISIBLE);
		// The play button is shown only when seeking is allowed.
		if (canSeek) {
			btnPlay.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.player_video_seek:
			// Progress changes from VideoTimer and from the user both refresh timeNow and its
			// label, so a drag updates timeNow before the seek on release.
			timeNow = progress;
			timeNowShow.setText(getTimeString(timeNow));
			break;
			
		case R.id.player_voice_seek:
			// Flag 0 changes the volume without showing the system volume panel; integer division
			// makes progress 7 of a maximum of 15 read as 46%.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
					0);
			int volumePercent = voiceSeek.getProgress() * 100 / voiceSeek.getMax();
			showPlayerMessage("音量：" + volumePercent + "%");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		LOG.D(tag, "onStartTrackingTouch");
		if (hideTimer != null) {
			hideTimer.pause();
		}
		switch (seekBar.getId()) {
		case R.id.player_video_seek:
			// Automatic progress updates stop while the finger drags the bar; seekTo pauses the
			// timer again and startMediaPlayer resumes it once the seek ends.
			videoTimer.pause();
			break;

		default:
			break;
		}
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		LOG.D(tag, "onStopTrackingTouch");
		if (hideTimer != null) {
			hideTimer.restart();
		}
		switch (seekBar.getId()) {
		case R.id.player_video_seek:
			seekTo(seekBar.getProgress());
			break;

		default:
			break;
		}
	}
	
	/**
	 * The message stays for 2 s from the call that made it visible; calls made while it is shown
	 * only change the text and do not extend the time.
	 */
	private void showPlayerMessage(String text) {
		playerMessage.setText(text);
    	if (playerMessage.getVisibility() == View.GONE) {
    		playerMessage.setVisibility(View.VISIBLE);
    		playerMessage.postDelayed(new Runnable() {
				@Override
				public void run() {
					playerMessage.setVisibility(View.GONE);
				}
			}, 2000);
    	}
	}
	
	/**
	 * The handler is created while the activity is constructed on the main thread and is bound to
	 * that thread's looper, so handleMessage can touch the views.
	 */
	Handler playerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_CONTROLER:
				hideControlView();
				break;
			case MSG_VEDIO_TIMER:
				// Setting the progress fires onProgressChanged, which refreshes the current-time
				// label.
				videoSeek.setProgress((int)timeNow);
				break;
			}
			
		}
	};
	
	/**
	 * 125500 ms gives 125 s, shown as "02:05"; minutes are not folded into hours, so 3725000 ms
	 * shows "62:05".
	 */
	private String getTimeString(long millis) {
		int second = (int) (millis / 1000);
        int minute = second / 60;
        second %= 60;
		return String.format("%1$02d:%2$02d", minute, second);
	}
	
	/**
	 * The player is paused and the controls hidden until the seek ends; onSeeking blocks control
	 * toggles and drag seeks until onSeekComplete or a buffering update clears it.
	 */
	private void seekTo(long time) {
		LOG.D(tag, "onSeekStart");
		LOG.D(tag, "from " + getTimeString(timeNow) + " to " + getTimeString(time));
		mMediaPlayer.seekTo(time);
		pauseMediaPlayer();
		loadingView.setVisibility(View.VISIBLE);
		hideControlView();
		onSeeking = true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		LOG.D(tag, "onSeekComplete");
		if (!isScreamStoped) {
			startMediaPlayer();
		} else {
			btnPlay.setImageResource(R.drawable.player_play);
		}
		onSeeking = false;
	}
	
	/**
	 * Polls the position every 500 ms; the pause and cancel flags are set through this thread's
	 * own lock, while each poll holds the activity's lock.
	 */
	private class VideoTimer extends Thread {
		private boolean isCanceled;
		private boolean isPause;
		
		@Override
		public synchronized void start() {
			this.isCanceled = false;
			this.isPause = false;
			super.start();
		}
		
		public synchronized void cancel() {
			this.isCanceled = true;
		}
		
		public synchronized void pause() {
			this.isPause = true;
		}
		
		public synchronized void restart() {
			this.isPause = false;
		}
		
		@Override
		public void run() {
			super.run();
			while (!isCanceled) {
				synchronized (NewPlayerActivity.this) {
					// While paused or not playing, timeNow keeps its last value.
					if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !isPause) {
						timeNow = mMediaPlayer.getCurrentPosition();
						playerHandler.sendEmptyMessage(MSG_VEDIO_TIMER);
					}
				}
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 设置画面尺寸
	 * @param type 1-默认大小 2-全屏 3-填充
	 */
	private void changeScream(int type) {
		// The picture is sized with RelativeLayout margins, and the paused-frame image gets the
		// same margins so it lines up with the video.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();
		RelativeLayout.LayoutParams plp = (RelativeLayout.LayoutParams) pauseReview.getLayoutParams();
		int width = 0;
    	int height = 0;
    	
    	float videoAspectRatio = (float)videoWidth * 1.0f / (float) videoHeight;
    	float screamAspectRatio = (float)screamWidth * 1.0f / (float)screamHeight;
    	switch (type) {
		case 1:
			// Type 1 keeps the native size unless the limiting dimension exceeds the surface: on a
			// 1920x1080 surface a 1280x720 video keeps its size, with margins of 320 and 180.
			if (screamAspectRatio > videoAspectRatio) {
				if (videoHeight > screamHeight) {
	    			height = screamHeight;
	    			width = (int) (height * videoAspectRatio);
	    		} else {
	    			width = videoWidth;
	    			height = videoHeight;
	    		}
	    	} else {
	    		if (videoWidth > screamWidth) {
	    			width = screamWidth;
	    			height = (int) (width / videoAspectRatio);
	    		} else {
	    			width = videoWidth;
	    			height = videoHeight;
	    		}
	    	}
			break;
			
		case 2:
			// Type 2 fits the whole picture and keeps its aspect ratio: on a 1920x1080 surface a
			// 640x480 video becomes 1440x1080 with 240 px side margins.
			if (screamAspectRatio > videoAspectRatio) {
    			height = screamHeight;
    			width = (int) (height * videoAspectRatio);
    		} else {
    			width = screamWidth;
    			height = (int) (width / videoAspectRatio);
    		}
			break;
			
		case 3:
			// Type 3 stretches the picture to the whole surface and ignores the aspect ratio.
			width = screamWidth;
			height = screamHeight;
			break;

		default:
			break;
		}
    	//居中
    	lp.setMargins((screamWidth - width)/2, (screamHeight - height)/2, (screamWidth - width)/2, (screamHeight - height)/2);
    	// Equal margins on both sides centre the picture in the surface.
    	plp.setMargins((screamWidth - width)/2, (screamHeight - height)/2, (screamWidth - width)/2, (screamHeight - height)/2);
    	mPreview.setLayoutParams(lp);
    	pauseReview.setLayoutParams(plp);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchMode = TOUCH_MODE_UNKNOW;
			// A drag that sets no target of its own (begun during a seek) then seeks nowhere.
			playerMessage.setTag(null);
			startX = x;
			startY = y;
			break;

		case MotionEvent.ACTION_MOVE:
			float dx = x - startX;
			float dy = y - startY;
			//判断动作为滑动
			if (touchMode == TOUCH_MODE_UNKNOW 
					&& (Math.abs(dx) > 50 || Math.abs(dy) > 50)) {
				// The larger axis decides the mode, once per gesture, when either distance first
				// passes 50 px.
				if (Math.abs(dx) > Math.abs(dy)) {
					touchMode = TOUCH_MODE_VIDEO;
					if (canSeek) {
						// A horizontal drag is measured from the position at the moment it is
						// recognised.
						timeTouch = timeNow;
						showPlayerMessage(getTimeString(timeTouch));
					}
				} else {
					touchMode = TOUCH_MODE_VOICE;
					valueVoice = voiceSeek.getProgress();
					int volumePercent = voiceSeek.getProgress() * 100 / voiceSeek.getMax();
					showPlayerMessage("音量：" + volumePercent + "%");
				}
			}
			//判断动作为视频
			if (touchMode == TOUCH_MODE_VIDEO && canSeek && !onSeeking) {
				// Each full 50 px is one second, truncated toward zero: dx of -130 gives -2000 ms;
				// the target is clamped to [0, timeTotal] and kept in the message view's tag until
				// release.
				int dt = (int) (dx / 50);
				dt = dt * 1000;
				long newTimeTouch = timeTouch + dt;
				if (newTimeTouch < 0) {
					newTimeTouch = 0;
				}
				if (newTimeTouch > timeTotal) {
					newTimeTouch = timeTotal;
				}
				showPlayerMessage(getTimeString(newTimeTouch));
				playerMessage.setTag(newTimeTouch);
			}
			
			if (touchMode == TOUCH_MODE_VOICE) {
				// Y grows downward, so each 50 px down lowers the volume one step from its
				// starting level: dy of -120 gives dv -2, raising it by two, clamped to [0, max].
				int dv = (int) (dy / 50);
				if (valueVoice - dv < 0) {
					voiceSeek.setProgress(0);
				} else if (valueVoice - dv > voiceSeek.getMax()){
					voiceSeek.setProgress(voiceSeek.getMax());
				} else {
					voiceSeek.setProgress(valueVoice - dv);
				}
			}
			break;

		default:
			// Release and other actions end the gesture: a touch that never became a drag toggles
			// the controls, and a horizontal drag with a stored target seeks there.
			if (touchMode == TOUCH_MODE_UNKNOW && !onSeeking) {
				if (playerTop.getVisibility() == View.VISIBLE) {
					hideControlView();
				} else {
					showControlView();
				}
			}
			if (touchMode == TOUCH_MODE_VIDEO && canSeek && !onSeeking && playerMessage.getTag() != null) {
				long timeSeek = (Long) playerMessage.getTag();
				seekTo(timeSeek);
			}
			touchMode = TOUCH_MODE_UNKNOW;
			break;
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	/**
	 * Counts down from 4000 ms in one-second steps and asks for the controls to be hidden on
	 * reaching exactly 0; restart resets it to 4000 and pause suppresses the message.
	 */
	class HideTimer extends Thread {
		private static final int WAITTIME = 4000;
		int time;
		boolean isRunning;
		boolean isPaused;
		
		@Override
		public synchronized void start() {
			time = WAITTIME;
			isRunning = true;
			isPaused = false;
			super.start();
		}
		
		public synchronized void restart() {
			time = WAITTIME;
			isPaused = false;
		}
		
		public synchronized void pause() {
			isPaused = true;
		}
		
		public synchronized void cancel() {
			isRunning = false;
		}
		
		@Override
		public void run() {
			super.run();
			while (isRunning) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (this) {
					time = time - 1000;
				}
				// Fires once per countdown: after 0 the time keeps falling below zero, and if
				// paused at 0 the hide is skipped until restart.
				if (time == 0 && !isPaused) {
					playerHandler.sendEmptyMessage(MSG_HIDE_CONTROLER);
				}
			}
		}
	}
	
	/**
	 * Posts form fields k, id, lid, ctime (length in seconds) and ltime (furthest second reached);
	 * lid starts empty and is replaced by the status the server returns.
	 */
	class DoUploadTime {
		private static final String uploadUrl = "https://upload.example/studylog";
		public String k;
		public String id;
		public String lid;
		public ArrayList<NameValuePair> params;
		private int ltime;
		
		public DoUploadTime(String k, String id) {
			this.k = k;
			this.id = id;
			this.lid = "";
		}
		
		public void start(long time, long lenth) {
			int ctime = (int) (lenth / 1000);
			// ltime never decreases, so a position of 300 s followed by a seek back to 120 s still
			// reports 300.
			ltime = (int) (Math.max(ltime, time / 1000));
			
			// The list is rebuilt on each call and stored in a field that the background task
			// reads.
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("k", k));
			params.add(new BasicNameValuePair("id", id));
			params.add(new BasicNameValuePair("lid", lid));
			params.add(new BasicNameValuePair("ctime", "" + ctime));
			params.add(new BasicNameValuePair("ltime", "" + ltime));
			LOG.D("DoUploadTime", "params:" + id + "|" + lid + "|" + ctime + "|" + ltime);
			// The request runs off the main thread, and the reply is parsed in onPostExecute on
			// the main thread, where lid is updated.
			new AsyncTask<Void, Void, Void>() {
				String result;
				boolean isSucceed = false;
				@Override
				protected Void doInBackground(Void... arg0) {
					try {
						HttpPost httpRequest = new HttpPost(uploadUrl);
						httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
						//若状态码为200 ok  
						if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){  
							result = EntityUtils.toString(httpResponse.getEntity());
							isSucceed = true;
						} else {  
							result = "Error Response: " + httpResponse.getStatusLine().toString();
						}
					} catch (ClientProtocolException e) {  
						result = e.toString();
						e.printStackTrace();
					} catch (IOException e) {  
						result = e.toString(); 
						e.printStackTrace();
					} catch (Exception e) {
						result = e.toString(); 
						e.printStackTrace();
					}
					LOG.D("DoUploadTime", "result" + result);
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if (isSucceed) {
						JSONObject jsonObject;
						try {
							// A nonzero status becomes the lid sent with later reports; a zero
							// status or unparseable reply keeps the previous lid.
							jsonObject = new JSONObject(this.result);
							int status = jsonObject.getInt("status");
							if (status != 0) {
								lid = status + "";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
			}.execute();
		}
	}
	
	/** 上传进度计时线程 */
	class UploadTimer extends Thread {
		/**
		 * The first report goes out after one minute and then every minute, using the shared
		 * timeNow and timeTotal.
		 */
		boolean isCanceled = false;
		@Override
		public void run() {
			super.run();
			while (!isCanceled) {
				try {
					sleep(1000 * 60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (doUploadTime != null) {
					doUploadTime.start(timeNow, timeTotal);
				}
			}
		}
		
		public synchronized void cancel() {
			isCanceled = true;
		}
		
	}
}
