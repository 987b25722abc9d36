/*
 * Plays one video, whose URL comes from the launching intent, on a SurfaceView through a Vitamio
 * MediaPlayer, with a controller bar, seek and volume bars, swipe gestures and three picture-size
 * modes. onCreate wires the views; surfaceCreated builds the player and calls prepareAsync two
 * seconds later; onPrepared starts playback and launches three threads. VideoTimer copies the
 * position into timeNow every 500 ms and posts it to the UI handler. HideTimer hides the
 * controller after five idle seconds. UploadTimer posts study progress once a minute through
 * DoUploadTime. onPause stores the position in the intent as "lastTime" and releases everything,
 * so the next prepare resumes from there.
 */
package com.melmedex.ebanhui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.MediaPlayer.OnSeekCompleteListener;
import io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as every player, surface, click, touch and seek-bar listener, and the
 * activity object itself is the lock shared by VideoTimer and releaseMediaPlayer.
 */
public class PlayerActivity extends BaseActivity implements Callback,
		OnPreparedListener, OnClickListener, OnSeekCompleteListener,
		OnCompletionListener, OnSeekBarChangeListener,
		OnVideoSizeChangedListener, OnTouchListener, OnErrorListener,
		OnBufferingUpdateListener {

	ImageView btnPlay;
	TextView btnScream;
	View btnVoice;

	/**
	 * Created in surfaceCreated and set to null in releaseMediaPlayer while the activity is
	 * locked, so it is null between onPause and the next surface creation.
	 */
	MediaPlayer mMediaPlayer;
	SurfaceHolder holder;
	SurfaceView mPreview;

	SeekBar videoSeek;
	SeekBar voiceSeek;

	TextView timeNowShow;
	TextView timeTotalShow;

	View btnReturn;
	View scream1, scream2, scream3, screamSelecter;
	View controllerView;
	GifView loadingView;
	// path是传递进来的播放链接
	String path;

	// title是视频课件的标题
	TextView title;
	String id;

	AudioManager mAudioManager;

	/**
	 * Created on the main thread in onCreate, so messages sent from the timer threads run on the
	 * UI thread: what 0 redraws progress from timeNow, and what 1 hides the controller.
	 */
	Handler handler;

	Handler touchMessageHandler;
	// 手势识别 定义触摸模式常量
	final int TOUCH_MODE_UNKNOW = 0;
	/**
	 * A horizontal swipe seeks through the video, a vertical swipe changes volume, and a touch
	 * that never moves 50 px is treated as a tap.
	 */
	final int TOUCH_MODE_VIDEO = 1;
	final int TOUCH_MODE_VOICE = 2;
	final int TOUCH_MODE_CLICK = 3;
	final String tag = "PlayerActivity";
	/**
	 * Reset on every ACTION_DOWN and again when the gesture ends; a direction is chosen once per
	 * gesture.
	 */
	int touchMode = TOUCH_MODE_UNKNOW;
	float startX;
	float startY;

	// 当前播放时间
	long timeNow;
	// 本课件的总时长
	long timeTotal;
	/**
	 * The playback position when a horizontal swipe began; swipe offsets are added to this, not to
	 * the live position.
	 */
	long timeTouch;
	/**
	 * The volume step when a vertical swipe began.
	 */
	int valueVoice;

	// 播放文件的原始分辨率
	static int videoWidth;
	/**
	 * These are static, so they are shared across instances; they stay 0 until the first prepare,
	 * and the picture-size button checks this.
	 */
	static int videoHeight;

	// 暂停时播放器尚未创建，下次surfaceCreated时跳过创建
	boolean isWrongCreate = false;

	// SurfaceHolder区域的大小
	int screamWidth;

	/**
	 * screamWidth and screamHeight are measured once, on the first prepare, and every picture-size
	 * mode is computed against them.
	 */
	int screamHeight;

	boolean isRestart = false;

	/**
	 * Reset in onStart and set only at the end of onPrepared, so onTouch ignores gestures until
	 * the player has been set up.
	 */
	boolean isPrepared = false;

	boolean hasPause = false;

	UploadTimer uploadTimer;

	HideTimer hideTimer;

	VideoTimer videoTimer;

	/**
	 * Ensures the surface area is measured only once per activity. Later calls would measure a
	 * surface that changeScream has already shrunk with margins.
	 */
	boolean isFirstChange = true;

	// 设置是否可以seek
	boolean canSeek = true;
	// 在seek过程中，作视频解码停顿操作用的
	Canvas lockedCanvas;

	// 是否正在seek操作
	boolean onSeeking = false;

	// doUploadTime 将整个视频的播放过程中的更新传到服务器
	DoUploadTime doUploadTime;

	// 退出的时间控制标设置
	long exitTime;

	/**
	 * All setup runs inside the checkVitamioLibs branch, so if that check returns false, no view
	 * or listener here is initialised.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.D("player", "onCreate");
		super.onCreate(savedInstanceState);
		if (LibsChecker.checkVitamioLibs(this)) {

			// Keeps the screen on while this window is shown, for the whole time a video plays.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setContentView(R.layout.activity_player);
			btnReturn = findViewById(R.id.player_return);
			btnReturn.setOnClickListener(this);
			
			// 获取SurfaceHolder
			mPreview = (SurfaceView) findViewById(R.id.player_surface);
			holder = mPreview.getHolder();
			// Registering the callback makes surfaceCreated the point where the player is built,
			// so each new surface gets a new player.
			holder.addCallback(this);
			// 设置像素格式
			holder.setFormat(PixelFormat.RGBA_8888);
			// 获取课件链接
			path = getIntent().getStringExtra("url");
			
			// 获取课件标题title
			title = (TextView) findViewById(R.id.player_title);
			title.setText(getIntent().getStringExtra("title"));
			// 获取课件的id,传入
			id = getIntent().getStringExtra("id");
			// 操作视频的进度条，准备完成前屏蔽拖动
			videoSeek = (SeekBar) findViewById(R.id.player_video_seek);
			videoSeek.setOnSeekBarChangeListener(this);
			// Returning true consumes every touch, so the bar cannot be dragged. onPrepared
			// removes this listener.
			videoSeek.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			//显示播放视频课件的当前时间和总时长
			timeNowShow = (TextView) findViewById(R.id.player_time_now);
			timeTotalShow = (TextView) findViewById(R.id.player_time_total);

			// 实现播放视频的播放按钮
			btnPlay = (ImageView) findViewById(R.id.player_play);
			btnPlay.setOnClickListener(this);
			// 画面比例选择按钮
			btnScream = (TextView) findViewById(R.id.player_btn_scream);
			btnScream.setOnClickListener(this);
			// 音量按钮
			btnVoice = findViewById(R.id.player_btn_voice);

			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// 音乐播放声音调节的进度条
			voiceSeek = (SeekBar) findViewById(R.id.player_voice_seek);
			// 以系统媒体音量初始化
			voiceSeek.setMax(mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// Bar units are the system's volume steps, so a progress value can be passed directly
			// to setStreamVolume.
			voiceSeek.setProgress(mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			// 音量的seek的监听设置
			voiceSeek
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							if (hideTimer != null)
								hideTimer.restart();
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							if (hideTimer != null)
								hideTimer.pause();
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Runs for key presses and swipes as well, because both change volume
							// only through setProgress. The flag 0 shows no system volume panel.
							// Example: max 15 and progress 9 give 9*100/15 = 60%.
							mAudioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress, 0);
							int value = voiceSeek.getProgress() * 100
									/ voiceSeek.getMax();
							touchMessage.setText("音量：" + value + "%");
							// Only the first change while the label is hidden schedules its hide.
							// Later changes update the text, and the label disappears 2 s after
							// the first change.
							if (touchMessage.getVisibility() == View.GONE) {
								touchMessage.setVisibility(View.VISIBLE);
								touchMessage.postDelayed(new Runnable() {

									@Override
									public void run() {
										touchMessage.setVisibility(View.GONE);
									}
								}, 2000);
							}
						}
					});
			// 实例化handler对象
			handler = new Handler() {

				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					switch (msg.what) {

					case 0:
						// 更新进度条位置
						videoSeek.setProgress((int) timeNow);
						// 显示当前的视频的播放时间
						timeNowShow.setText(getTimeString(timeNow));

						break;

					case 1:
						hideControlView();
						break;
					}
				}

			};
			// 手势操作时的提示文字
			touchMessage = (TextView) findViewById(R.id.player_message);
			// touchMessage is declared further down; it is shared by volume feedback, swipe-seek
			// feedback and the swipe target stored in its tag.
			touchMessage.setVisibility(View.GONE);
			// 画面缩放功能模块
			scream1 = findViewById(R.id.player_scream_selecter_item1);
			scream1.setOnClickListener(this);
			scream2 = findViewById(R.id.player_scream_selecter_item2);
			scream2.setOnClickListener(this);
			scream3 = findViewById(R.id.player_scream_selecter_item3);
			scream3.setOnClickListener(this);
			screamSelecter = findViewById(R.id.player_scream_selecter);
			screamSelecter.setVisibility(View.GONE);
			// 控制栏，准备完成前隐藏
			controllerView = findViewById(R.id.player_controller);
			// The controller and play button stay hidden until onPrepared, which makes them
			// visible.
			controllerView.setVisibility(View.INVISIBLE);
			btnPlay.setVisibility(View.INVISIBLE);
			// 实现数据加载时动画的一种操作
			loadingView = (GifView) findViewById(R.id.player_loading);
			loadingView.setGifImage(R.drawable.player_loading);

		}

	}

	/** 时间算法实现 **/

	private String getTimeString(long times) {
		// Converts milliseconds to mm:ss without an hours field. Example: 3,725,000 ms gives 3725
		// s, 62 min and 5 s, shown as "62:05".
		int second = (int) (times / 1000);
		int minute = second / 60;
		second %= 60;
		return String.format("%1$02d:%2$02d", minute, second);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Builds a new player unless onPause found no player to release. In that case the flag is
	 * cleared once and this surface gets no player.
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		LOG.D("player", "surfaceCreated");
		if (isWrongCreate) {
			LOG.D("player", "isWrongCreate");

			isWrongCreate = false;
		} else {
			// 创建多媒体对象的引用时机       
			mMediaPlayer = new MediaPlayer(this);
			try {
				mMediaPlayer.setDataSource(path);   
				mMediaPlayer.setDisplay(holder);

				// 延迟2秒后异步准备
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// The check is needed because onPause can release the player and null the
						// field during the two-second wait.
						if (mMediaPlayer != null)
							mMediaPlayer.prepareAsync();
					}
				}, 2000);
				// 准备完成监听
				mMediaPlayer.setOnPreparedListener(this);
				// seek完成监听
				mMediaPlayer.setOnSeekCompleteListener(this);
				// 设置播放完的监听事件
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnBufferingUpdateListener(this);
				mMediaPlayer.setOnErrorListener(this);
				// 音量键控制媒体音量
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
			} catch (IllegalArgumentException e) {
				// On any setup exception the trace is printed and no prepare is retried; the
				// delayed prepareAsync still runs if the field is non-null.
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

	/**
	 * The player is released in onPause, not here.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	// 得到了视频文件的准备状态实现
	@Override
	public void onPrepared(MediaPlayer mp) {
		LOG.D("player", "onPrepared");
		// Removing the blocking listener and enabling the bar is what lets it be dragged from now on.
		videoSeek.setOnTouchListener(null);
		videoSeek.setEnabled(true);
		timeNow = 0;
		timeNowShow.setText(getTimeString(timeNow));
		timeTotal = mMediaPlayer.getDuration();
		timeTotalShow.setText(getTimeString(timeTotal));

		// Playback time and bar progress use the same millisecond scale from this point.
		videoSeek.setMax((int) timeTotal);

		mMediaPlayer.start();
		// 有skip参数时从该位置开始播放，并禁止seek
		long skip = getIntent().getLongExtra("skip", 0);
		// A skip value only applies if it lies in (0, duration]. It starts playback there and
		// turns off every way of seeking: the bar, the play button and horizontal swipes.
		if (skip <= timeTotal && skip > 0) {
			mMediaPlayer
					.seekTo(getIntent().getLongExtra("skip", 0));
			canSeek = false; 
			// 隐藏进度条和总时长
			videoSeek.setVisibility(View.INVISIBLE);
			// Text size 0 makes the total-time label invisible without changing its visibility
			// flag.
			timeTotalShow.setTextSize(0);
		}
		controllerView.setVisibility(View.VISIBLE); 
		//播放的BUTTON控件的显示实现   
		if (canSeek)
			btnPlay.setVisibility(View.VISIBLE);

		// 画面的触摸手势
		mPreview.setOnTouchListener(this);
		
		// 定时刷新播放进度
		videoTimer = new VideoTimer();
		videoTimer.start();

		// 定时上传播放记录
		doUploadTime = new DoUploadTime(SettingHelper.getK(this), id);
		uploadTimer = new UploadTimer();
		uploadTimer.start();
		
		// 界面缩放实现
		if (isFirstChange) {
			screamWidth = mPreview.getWidth();
			screamHeight = mPreview.getHeight();
			videoWidth = mMediaPlayer.getVideoWidth();
			videoHeight = mMediaPlayer.getVideoHeight();
			// Mode 2, fit while keeping the aspect ratio, is the default picture size.
			changeScream(2);
			isFirstChange = false; 
		}
		// 定时隐藏控制栏
		hideTimer = new HideTimer();
		hideTimer.start();
		// 恢复上次暂停时的播放位置
		long lastTime = getIntent().getLongExtra("lastTime", 0);
		if (lastTime != 0) {
			LOG.D("player", "seekTo " + lastTime); 
			mMediaPlayer.seekTo(lastTime);
		}
		// Set last, so the touch handler only acts once the timers and the upload object exist.
		isPrepared = true;
	}
	
	// 首先判断对手机操作的点击事件
	@Override
	public void onClick(View v) {
		if (hideTimer != null)
			hideTimer.restart();
		switch (v.getId()) {

		case R.id.player_surface:
			if (controllerView.getVisibility() == View.VISIBLE)
				hideControlView();
			else 
				 showControlView();
  
			break;
		case R.id.player_play: 
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				btnPlay.setImageResource(R.drawable.player_play);
			} else {
				mMediaPlayer.start(); 
				btnPlay.setImageResource(R.drawable.player_pause);
			}  
			break;
		case R.id.player_return:
			finish();
			break; 
		case R.id.player_btn_voice:
			if (screamSelecter.getVisibility() == View.VISIBLE)
				screamSelecter.setVisibility(View.GONE); 
			if (voiceSeek.getVisibility() == View.GONE)
				voiceSeek.setVisibility(View.VISIBLE);
			else 
				voiceSeek.setVisibility(View.GONE);
			break;
		case R.id.player_btn_scream:
			// The size selector opens only once a video size is known, since changeScream divides
			// by the video height.
			if(videoWidth != 0){
				if (screamSelecter.getVisibility() == View.GONE) 
					screamSelecter.setVisibility(View.VISIBLE);  
				else  
					screamSelecter.setVisibility(View.GONE);
			}
			break;

		case R.id.player_scream_selecter_item1:
			changeScream(1);
			screamSelecter.setVisibility(View.GONE);
			// The label shown on the size button comes from the tag on the chosen item's view.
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
		}
	}

	// seek完成后解锁画面并恢复播放
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		LOG.D("PlayerActivity", "onSeekComplete");
		if (lockedCanvas != null) {
			// Posting the canvas locked at swipe time releases the frozen surface so video frames
			// draw again.
			holder.unlockCanvasAndPost(lockedCanvas);
			mMediaPlayer.setVolume(1f, 1f);
			lockedCanvas = null;
		}
		videoTimer.pause(false);
		onSeeking = false;
		mMediaPlayer.start();
		
	}

	// 播放完成的实现 完成后就退出播放界面
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		releaseMediaPlayer();   
		finish();
	}

	@Override
	protected void onStart() {
		LOG.D("player", "onStart");
		super.onStart();
		// Cleared here so touches after a return from the background are ignored until the new
		// player is prepared.
		isPrepared = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		LOG.D("player", "onResume");   
		super.onResume();
	}

	@Override
	protected void onPause() { 
		LOG.D("player", "onPause");
		if (mMediaPlayer != null) {
			LOG.D("player", "mMediaPlayer != null"); 
			long lastTime = mMediaPlayer.getCurrentPosition();
			getIntent().putExtra("lastTime", lastTime);
			mMediaPlayer.pause();  
			releaseMediaPlayer();
			// No dragging again until the next player is prepared (the timers are gone with this one).
			videoSeek.setEnabled(false);
		} else {
			// No player exists yet, for example when the delayed prepare has not produced one, so
			// the next surfaceCreated is told to skip building one.
			isWrongCreate = true;
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		LOG.D("player", "onStop"); 
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		LOG.D("player", "onDestroy");
		// Each step in releaseMediaPlayer checks for null, so calling it after onPause has already
		// run only resets the play icon.
		releaseMediaPlayer();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LOG.D("player", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	// 停止各计时器，上传播放记录并释放播放器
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
			// doUploadTime is set whenever uploadTimer is, because onPrepared creates both
			// together.
			doUploadTime.start(timeNow, timeTotal);
		}
		// 释放播放器
		if (mMediaPlayer != null) {
			// VideoTimer queries the player inside the same lock, so it never meets a released one.
			synchronized (this) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		// 恢复按钮图片
		if (btnPlay != null) {
			// The next player starts playing as soon as it is prepared, so the button goes back to
			// its pause image.
			btnPlay.setImageResource(R.drawable.player_pause);
		}

	}
	
	// 拖动小圆点的实现操作，利用其监听事件的变量。
	@Override  
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		timeNow = progress;
		timeNowShow.setText(getTimeString(timeNow));
	}
	
	// 开始拖动时暂停进度刷新和隐藏计时
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {   
		videoTimer.pause(true);
		if (hideTimer != null)
			hideTimer.pause();
	}
	// 拖动结束后seek到所选位置
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!onSeeking) {
			onSeeking = true;
			seekTo(seekBar.getProgress());
		}

	}

	/* 隐藏控制View */
	private void hideControlView() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
		screamSelecter.setVisibility(View.GONE);
		controllerView.setVisibility(View.GONE);
	}

	/* 当用户点击屏幕时或隐藏时展示控制View */
	private void showControlView() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
		controllerView.setVisibility(View.VISIBLE);
		hideTimer = new HideTimer();
		hideTimer.start();
		
	}
	
	/**
	 * 返回键连按两次退出播放页面，音量键调节音量。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			int p = Math.max(0, voiceSeek.getProgress() - 1);
			voiceSeek.setProgress(p);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			p = voiceSeek.getProgress();
			p = Math.min(voiceSeek.getMax(), p + 1);
			voiceSeek.setProgress(p);
			break;
		case KeyEvent.KEYCODE_BACK:
			// 点击后退键 实现退出播放页面
			long newTime = System.currentTimeMillis();
			// The first back press shows a hint and records its time. A second press within 2000
			// ms closes the player, and a later one starts the cycle again.
			if (newTime - exitTime > 2000) {
				SettingHelper.showMessage("再次按下返回键退出");
				exitTime = newTime;
			} else {
				finish();
			}
			break;
		}
		return true;
	}
	
	@Override
	public void onVideoSizeChanged(final MediaPlayer mp, int width, int height) {
	}

	TextView touchMessage;
	
	// 手势识别 左右滑动调整进度，上下滑动调整音量
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!isPrepared)
			return false;
		final float x = event.getX();
		final float y = event.getY();
		if (v.getId() == R.id.player_surface) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchMode = TOUCH_MODE_UNKNOW;
				startX = x;
				startY = y;
				break;

			case MotionEvent.ACTION_MOVE:
				float moveX = x - startX;
				float moveY = y - startY;
				// 滑动超过50像素后按方向确定手势
				if (touchMode == TOUCH_MODE_UNKNOW)
					if (Math.abs(moveX) > 50 || Math.abs(moveY) > 50) {
						if (Math.abs(moveX) > Math.abs(moveY)) {
							touchMode = TOUCH_MODE_VIDEO;
							if (canSeek) { 
								timeTouch = timeNow;
								touchMessage.setText(getTimeString(timeTouch));
								touchMessage.setVisibility(View.VISIBLE);
							}
						} else {
							touchMode = TOUCH_MODE_VOICE;
							valueVoice = voiceSeek.getProgress();
							int value = voiceSeek.getProgress() * 100
									/ voiceSeek.getMax();
							touchMessage.setText("音量：" + value + "%");
							touchMessage.setVisibility(View.VISIBLE);
						}
					}
				if (touchMode == TOUCH_MODE_VIDEO && canSeek) {
					// Each full 50 px is one second, truncated toward zero. Example: moveX 175
					// gives 3, so 3000 ms is added to timeTouch; moveX -49 gives 0.
					int dt = (int) (moveX / 50);
					dt = dt * 1000;
					long value = timeTouch + dt;
					value = value < 0 ? 0 : value;
					value = value > timeTotal ? timeTotal : value;
					touchMessage.setText(getTimeString(value));
					touchMessage.setTag(value);
				}
				if (touchMode == TOUCH_MODE_VOICE) {
					// Y grows downward, so a downward swipe lowers the volume. Example: start step
					// 8 and moveY -120 give dv -2, so the volume becomes step 10.
					int dv = (int) (moveY / 50);
					if (valueVoice - dv < 0) {
						voiceSeek.setProgress(0);
					} else if (valueVoice - dv > voiceSeek.getMax()) {
						voiceSeek.setProgress(voiceSeek.getMax());
					} else {
						voiceSeek.setProgress(valueVoice - dv);
					}
				}
				break;

			default:
				// A release with no chosen direction counts as a tap and toggles the controller.
				if (touchMode == TOUCH_MODE_UNKNOW) {
					if (controllerView.getVisibility() == View.VISIBLE)
						hideControlView();
					else
						showControlView();
				}
				if (touchMode == TOUCH_MODE_VIDEO && canSeek) {
					long seekToTime = (Long) touchMessage.getTag();
					
					// 锁定画面，seek完成后再解锁
					videoTimer.pause(true);
					if (lockedCanvas == null)
						lockedCanvas = holder.lockCanvas();
					mMediaPlayer.seekTo(seekToTime);
				}
				touchMode = TOUCH_MODE_UNKNOW;
				touchMessage.setVisibility(View.GONE);   
				break;
			}
			return true;
		}
		return false;
	}
	
	// 按所选模式调整画面大小并居中：1 原始大小，2 等比适应，3 铺满
	private void changeScream(int index) {   
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPreview.getLayoutParams();
		float aVideo = videoWidth * 1f / videoHeight;
		float aScream = screamWidth * 1f / screamHeight;
		int width = 0; 
		int height = 0;
		switch (index) {
		case 1: 
			if (aScream > aVideo) { 
				if (videoHeight > screamHeight) {
					height = screamHeight;
					width = (int) (height * aVideo);
				} else {
					width = videoWidth;
					height = videoHeight;
				}
			} else {
				if (videoWidth > screamWidth) {
					width = screamWidth;
					height = (int) (width / aVideo);
				} else {
					width = videoWidth;
					height = videoHeight;
				}
			}
			break;
		case 2:
			// Example: an area of 1920x1080 (ratio 1.78) and a 640x480 video (ratio 1.33). The
			// area is wider, so the height is 1080 and the width 1440, giving side margins of 240
			// and top and bottom margins of 0.
			if (aScream > aVideo) {
				height = screamHeight;
				width = (int) (height * aVideo);
			} else {
				width = screamWidth;
				height = (int) (width / aVideo);
			}
			break;
		case 3:
			width = screamWidth;
			height = screamHeight;
			break;
		}
		// Each margin is half of the unused space. In mode 1 with the same example, the video
		// stays 640x480, so the margins are 640 on the sides and 300 on the top and bottom.
		lp.setMargins((screamWidth - width) / 2,
				(screamHeight - height) / 2,
				(screamWidth - width) / 2,
				(screamHeight - height) / 2);
				
		mPreview.setLayoutParams(lp);
	}
	
	// 点击播放出现错误时的处理。
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		SettingHelper.showMessage("您暂无权限播放此课件，请稍后再试");
		// Returns false, which tells the player the error was not handled here.
		return false; 
	}
	// 缓冲时显示加载动画
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		LOG.D("onBufferingUpdate", "" + percent);
		
		// Only a value of exactly 0 shows the loading animation; any other percentage hides it.
		if (percent == 0)
			loadingView.setVisibility(View.VISIBLE);
		else
			loadingView.setVisibility(View.GONE);
	}
	
	/**
	 * 隐藏控制View的Timer
	 */
	class HideTimer extends Thread {
		int time;
		boolean isPaused;
		boolean isRunning;

		@Override
		public synchronized void start() {
			// The fields are set before super.start, so the new thread sees their values.
			time = 5000;
			isRunning = true;
			isPaused = false;
			super.start();
		}
		// 重新开始计时
		public synchronized void restart() { 
			time = 5000;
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
			// The count moves in steps of 500 from 5000, so it reaches exactly 0. restart sets it
			// back to 5000 while the loop keeps running.
			while (isRunning && time != 0) {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!isPaused)
					time -= 500;
			}
			// A cancel during the final sleep suppresses the hide message.
			if (isRunning)
				handler.sendEmptyMessage(1);
		} 

	}

	/**
	 * 每隔一分钟上传一次播放数据
	 */   

	class UploadTimer extends Thread {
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
				if (doUploadTime != null)
					doUploadTime.start(timeNow, timeTotal);
			} 
		}

		public synchronized void cancel() {
			isCanceled = true;
		}
	}
	
	/**
	 * VideoTimer
	 * 
	 * 定时刷新当前播放时间的Timer
	 */
	private class VideoTimer extends Thread {

		private boolean isPause; 
		private boolean isCanceled; 
		
		@Override 
		public synchronized void start() { 
			isCanceled = false;
			isPause = false;
			super.start();
		}

		public synchronized void cancel() { 
			isCanceled = true;
		}

		public synchronized void pause(boolean isPause) {
			this.isPause = isPause;
		}

		@Override
		public void run() { 
			super.run();
			while (!isCanceled) {
				synchronized (PlayerActivity.this) {
					if (mMediaPlayer != null)
						if (mMediaPlayer.isPlaying() && !isPause) {
							timeNow = mMediaPlayer.getCurrentPosition();
							handler.sendEmptyMessage(0);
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
	 * Sends a study record for the video: the k and id values, a record id (lid) learned from the
	 * server, the length in seconds and the furthest position in seconds.
	 */
	class DoUploadTime {
		private static final String uploadUrl = "https://study.example/studylog";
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

		/**
		 * 上传播放记录
		 * 
		 * @param time 当前播放位置（毫秒）
		 * @param lenth 课件总时长（毫秒）
		 */ 
		public void start(long time, long lenth) {
			// Milliseconds become whole seconds. Example: a length of 125,400 gives ctime 125.
			int ctime = (int) (lenth / 1000);
			// 记录播放到的最远位置（秒）
			ltime = (int) Math.max(ltime, time / 1000);
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("k", k));
			params.add(new BasicNameValuePair("id", id));
			params.add(new BasicNameValuePair("lid", lid));
			params.add(new BasicNameValuePair("ctime", ctime + ""));
			params.add(new BasicNameValuePair("ltime", ltime + ""));
			LOG.D("DoUploadTime", "params:" + k + "|" + id + "|" + lid + "|"
					+ ctime + "|" + ltime);
			// Each call starts its own task, which keeps its own result and success flag.
			new AsyncTask<Void, Void, Void>() {
				String result;
				boolean isSucceed = false;

				@Override
				protected Void doInBackground(Void... arg0) {
					try {
						HttpPost httpRequest = new HttpPost(uploadUrl);
						httpRequest.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient
								.execute(httpRequest);
						// Only a 200 response body is kept for parsing. Other statuses and
						// exceptions set isSucceed to false, so onPostExecute does nothing.
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							result = EntityUtils
									.toString(httpResponse.getEntity());
							isSucceed = true;
						} else {
							result = "Error Response: "
									+ httpResponse.getStatusLine().toString();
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

					return null;
				}

				@Override
				protected void onPostExecute(Void _result) {
					// A non-zero "status" becomes the lid sent with later uploads from this
					// instance. A status of 0 keeps the current lid.
					if (isSucceed)
						try {
							JSONObject jo = new JSONObject(result);
							int status = jo.getInt("status");
							// 非0的status作为本次记录的lid
							if (status != 0) {
								lid = "" + status;
							}
						} catch (JSONException e) {
							e.printStackTrace(); 
						}
				}
			}.execute();
		}

	}

	/**
	 * Pauses polling and playback before seeking; onSeekComplete restarts both. Unlike the swipe
	 * path, no canvas is locked here.
	 */
	private void seekTo(long time) {
		videoTimer.pause(true);
		mMediaPlayer.pause(); 
		mMediaPlayer.seekTo(time);
	} 
}
