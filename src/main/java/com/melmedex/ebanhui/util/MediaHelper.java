/*
 * Records voice into one fixed file on external storage and plays that file or a set URL, telling
 * optional MediaReview callbacks when recording or playback starts and stops. stopRecording stops
 * and resets the recorder, then, unless cancel came first, loads the file into the player to
 * measure it and decide whether a usable recording exists.
 */
package com.melmedex.ebanhui.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaHelper {

	private MediaRecorder recorder;
	private MediaPlayer player;
	private File voiceFile;
	private boolean isRecording = false;
	/**
	 * hasRecord means the last measured recording ran over one second; hasCanceled makes the next
	 * stopRecording skip that measurement.
	 */
	private boolean hasRecord, hasCanceled;
	private int voiceTime;
	private String voiceUrl;

	private MediaReview playReview, recordReview;

	public MediaHelper() {
		// Same path every time, so each recording overwrites the last.
		voiceFile = new File(Environment.getExternalStorageDirectory(), "ebh_record");
		recorder = new MediaRecorder();
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				if (playReview != null) {
					playReview.stop();
				}
			}
		});
		try {
			voiceFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		hasRecord = false;
	}

	public void release() {
		if (player != null) {
			player.release();
		}
		if (recorder != null) {
			recorder.release();
		}
	}

	public void startRecording() {

		// Set before setup, so stopRecording still tries a stop even if prepare or start threw.
		isRecording = true;

		try {
			// MediaRecorder needs source, format, file and encoder in this order before prepare,
			// and all of them again after each reset.
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setOutputFile(voiceFile.getPath());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.prepare();
			recorder.start();
			hasCanceled = false;
			if (recordReview != null) {
				recordReview.start();
			}
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public void cancel() {
		// Setting the flag first makes stopRecording skip the duration check, so hasRecord keeps
		// its earlier value.
		hasCanceled = true;
		stopRecording();
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void stopRecording() {
		if (recorder != null) {
			if (isRecording) {
				try {

					recorder.stop();
					recorder.reset();
					if (hasCanceled) {
						isRecording = false;
						if (recordReview != null) {
							recordReview.stop();
						}
						return;
					}

					// 录音时长不超过1秒视为无效录音
					player.reset();
					// setDataSource is only allowed on an idle player, hence the reset, which also
					// ends any playback in progress.
					player.setDataSource(voiceFile.getPath());
					player.prepare();
					voiceTime = player.getDuration();
					// Durations are in milliseconds: 1000 gives hasRecord false, 1001 gives true.
					if (voiceTime <= 1000) {
						hasRecord = false;
					} else {
						hasRecord = true;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					isRecording = false;
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					// stop() before a successful start throws here; reset so the next start can set up again
					recorder.reset();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {

					// 录音器异常时释放并重新创建
					if (recorder != null) {
						// IllegalStateException is caught above, so only other runtime errors
						// reach here, such as stop() finding no audio captured; the recorder is
						// replaced by a new one.
						recorder.release();
						recorder = null;
					}
					recorder = new MediaRecorder();
					isRecording = false;
				}
				if (recordReview != null) {
					recordReview.stop();
				}
				isRecording = false;
			}

		}
	}

	public void startPlaying() {

		// stopPlaying leaves the player idle, as setDataSource requires; on IOException playback
		// does not start and playReview is not told.
		stopPlaying();
		if (voiceUrl != null) {
			play(voiceUrl);
		} else {
			try {
				player.setDataSource(voiceFile.getPath());
				player.prepare();
				player.start();
				if (playReview != null) {
					playReview.start();
				}
			} catch (final IOException e) {
			}
		}

	}

	public void stopPlaying() {
		if (playReview != null) {
			playReview.stop();
		}
		player.stop();
		player.reset();
	}

	public boolean isPlaying() {
		return player != null ? player.isPlaying() : false;
	}

	public boolean hasRocord() {
		return hasRecord;
	}

	public int getVoiceTime() {
		return voiceTime;
	}

	public byte[] getVoiceByteArray() {
		try {
			FileInputStream fis = new FileInputStream(voiceFile);
			// For a file stream available() gives the bytes left in the file, sizing the array to
			// the whole recording; null comes back if the file cannot be opened or read.
			byte[] bs = new byte[fis.available()];
			fis.read(bs);
			return bs;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setVoiceUrl(String url) {

		voiceUrl = url;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void play(String url) {
		stopPlaying();

		try {
			player.setDataSource(url);
			player.prepare();
			player.start();
			if (playReview != null) {
				playReview.start();
			}
		} catch (IOException e) {
		}

	}

	public void setPlayReview(MediaReview review) {
		this.playReview = review;
	}

	public void setRecordReview(MediaReview review) {
		this.recordReview = review;
	}

	public void remove() {

		hasRecord = false;

	}

	public abstract static class MediaReview {

		public abstract void start();

		public abstract void stop();

	}
}
