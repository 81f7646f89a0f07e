/*
 * Overlays playback controls on a video, driving a PlayerControl and reporting back, fullscreen
 * and pause events to an ActivityListener. The layout is inflated into the view itself, and
 * setPortrait chooses the portrait or landscape bar. The chosen bar's seek bar, time labels and
 * buttons are then held in shared fields. One Handler runs three message loops: a hide timer, a
 * once-per-second progress refresh while playing, and a 30 ms loading tick that runs until
 * playback starts. The view must finish inflating before setPortrait, setControlsEnabled or
 * showMask is called. setMediaPlayer then calls reset, which puts the controller into the loading
 * state until onPlaybackStart makes it ready.
 */
package com.mibetro.midrive.viewer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.ImageDisplayer;

import java.util.Formatter;
import java.util.Locale;

public class MediaController extends FrameLayout {

	/**
	 * Shared buffer for formatter; formatTime empties it before each call so each returned string
	 * holds only one time.
	 */
	StringBuilder formatBuilder;
	Formatter formatter;
	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int MSG_HIDE = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_LOADING = 3;

	/**
	 * playState starts at STATE_INITIAL; reset sets STATE_LOADING and onPlaybackStart sets
	 * STATE_READY. Only STATE_READY lets the big play button show and lets a touch-up hide the
	 * controls.
	 */
	public static final int STATE_INITIAL = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_READY = 3;

	private int playState = STATE_INITIAL;

	private PlayerControl mediaPlayer;
	private SeekBar progressBar;
	private View portraitBar;
	private View landscapeBar;
	private TextView endTimeView, currentTimeView;
	private ImageView videoPlayButton;
	private ImageView defaultMask;
	private ImageView controllerPlayButton;
	private ImageView nextButton;
	private ImageView fullscreenButton;
	private ImageView backButton;
	/**
	 * Time of the last accepted play tap, used for the 500 ms debounce in playClickListener.
	 */
	private long lastClickTime;
	private boolean portrait = true;

	/**
	 * Mirrors this view's visibility; the show and hide methods only act when it differs from the
	 * wanted state.
	 */
	private boolean controlsShowing;
	/**
	 * True while the user drags the seek bar; it makes updateProgress return early and ends the
	 * progress loop.
	 */
	private boolean seeking;

	private String defaultVideoImgUrl;

	private ActivityListener activityListener;
	private ImageDisplayer imageLoader;
	private Context context;

	/**
	 * The landscape fullscreen button reports OnBack rather than OnFullScreen. Every click,
	 * including unmatched ids, restarts the hide timer.
	 */
	private View.OnClickListener controlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.video_back) {
				if (activityListener != null) {
					activityListener.OnBack();
				}
			} else if (id == R.id.portrait_controller_fullscreen) {
				if (activityListener != null) {
					activityListener.OnFullScreen();
				}
			} else if (id == R.id.landscape_controller_fullscreen) {
				if (activityListener != null) {
					activityListener.OnBack();
				}
			}
			showWithTimeout(DEFAULT_TIMEOUT);
		}
	};

	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that creates the
	 * view.
	 */
	private android.os.Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_HIDE:
					// While the big play button is visible, the hide timer is ignored, so the
					// controls stay up when playback is paused.
					if (videoPlayButton != null && videoPlayButton.getVisibility() == View.VISIBLE) {
						return;
					}
					hide();
					break;
				case MSG_PROGRESS:
					int pos = updateProgress();
					if (!seeking && controlsShowing && mediaPlayer != null &&
							mediaPlayer.isPlaying()) {
						msg = obtainMessage(MSG_PROGRESS);
						// Reschedules on the next whole second of media time: at pos 2350 the
						// delay is 650 ms, so the next tick lands at 3000. The loop stops once
						// seeking starts, the controls hide or playback stops.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
				case MSG_LOADING:
					// Only re-posts itself every 30 ms; onPlaybackStart removes the pending tick
					// to end the loop.
					postLoadingTick();
					break;
			}
		}
	};

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ignore repeated taps within 500 ms
			if ((System.currentTimeMillis() - lastClickTime) <= 500) {
				showWithTimeout(DEFAULT_TIMEOUT);
				return;
			}
			lastClickTime = System.currentTimeMillis();
			togglePlayPause();
			showWithTimeout(DEFAULT_TIMEOUT);
		}
	};

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		// Target position in ms, carried from onProgressChanged to onStopTrackingTouch.
		long pendingPosition;

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// A one-hour timeout keeps the controls up for the whole drag; the progress loop is
			// stopped so it cannot move the thumb.
			showWithTimeout(60 * 60 * 1000);
			seeking = true;
			handler.removeMessages(MSG_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser)
				return;
			long duration = mediaPlayer.getDuration();
			// The seek bar works in thousandths of the duration: a duration of 120000 and a
			// progress of 250 give 30000 ms. Long arithmetic keeps duration*progress from
			// overflowing an int.
			long newPosition = (duration * progress) / 1000L;
			pendingPosition = newPosition;
			if (currentTimeView != null)
				currentTimeView.setText(formatTime((int) pendingPosition));
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			long duration = mediaPlayer.getDuration();
			// A release within 500 ms of the end is pulled back to 1 s before it: duration 120000,
			// pending 119800 becomes 119000 and the bar shows 991.
			if (duration > 0 && pendingPosition >= (duration - 500)) {
				pendingPosition = duration - 1000;
				seekBar.setProgress((int) ((pendingPosition * 1000) / duration));
			}
			// Cleared before updateProgress, which would otherwise return at once without updating
			// anything.
			seeking = false;
			mediaPlayer.seekTo((int) pendingPosition);
			updateProgress();
			updatePlayButton();
			showWithTimeout(DEFAULT_TIMEOUT);
			// Restarts the progress loop that onStartTrackingTouch stopped.
			handler.sendEmptyMessage(MSG_PROGRESS);
		}
	};

	public MediaController(Context context) {
		super(context);
		this.context = context;
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		imageLoader = ServiceProvider.getImageDisplayer(this.context);
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		imageLoader = ServiceProvider.getImageDisplayer(this.context);
	}


	public MediaController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		imageLoader = ServiceProvider.getImageDisplayer(this.context);
	}

	/**
	 * Loads the image only if the mask view already exists; a URL set before inflation is stored
	 * but not displayed by onFinishInflate.
	 */
	public void setDefaultVideoImgUrl(String defaultVideoImgUrl) {
		this.defaultVideoImgUrl = defaultVideoImgUrl;
		if (defaultMask != null && !TextUtils.isEmpty(this.defaultVideoImgUrl)) {
			imageLoader.displayImage(this.defaultVideoImgUrl, defaultMask);
		}
	}

	/**
	 * backButton must be found before setPortrait, which sets its visibility. Setting
	 * controlsShowing to true first makes hide() run, so the controller starts out GONE.
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		View v = inflateView();
		defaultMask = (ImageView) v.findViewById(R.id.default_mask);
		videoPlayButton = (ImageView) v.findViewById(R.id.video_play);
		backButton = (ImageView) v.findViewById(R.id.video_back);
		backButton.setOnClickListener(controlClickListener);
		videoPlayButton.setOnClickListener(playClickListener);

		setPortrait(true);

		controlsShowing = true;
		hide();
	}

	/**
	 * Inflates with this view as the attached root, so the returned view is this controller.
	 */
	public View inflateView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.midrive_media_controller, this);
		return v;
	}

	/**
	 * reset sets the loading state, shows the mask and starts the loading ticks.
	 */
	public void setMediaPlayer(PlayerControl player) {
		mediaPlayer = player;
		updatePlayButton();
		reset();
	}

	public void setActivityListener(ActivityListener listener) {
		this.activityListener = listener;
	}

	/**
	 * The bars are found and given touch listeners only once. Each call rebinds progressBar, the
	 * time labels and the buttons to the active bar, and copies the old bar's max and progress. On
	 * the first call these default to 1000 and 0.
	 */
	private void updateLayout() {
		if (portraitBar == null) {
			portraitBar = findViewById(R.id.portrait_controller_bar);
			landscapeBar = findViewById(R.id.landscape_controller_bar);
			// The bars consume touches so they don't toggle the controller
			portraitBar.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			landscapeBar.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		if (portrait) {
			portraitBar.setVisibility(VISIBLE);
			landscapeBar.setVisibility(GONE);
			int max = 1000;
			int progress = 0;
			if (progressBar != null) {
				max = progressBar.getMax();
				progress = progressBar.getProgress();
			}
			progressBar = (SeekBar) findViewById(R.id.portrait_controller_progress);
			progressBar.setOnSeekBarChangeListener(seekListener);
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			endTimeView = (TextView) findViewById(R.id.portrait_controller_end_time);
			currentTimeView = (TextView) findViewById(R.id.portrait_controller_current_time);
			controllerPlayButton = (ImageView) findViewById(R.id.portrait_controller_play);
			fullscreenButton = (ImageView) findViewById(R.id.portrait_controller_fullscreen);
			controllerPlayButton.setOnClickListener(playClickListener);
			fullscreenButton.setOnClickListener(controlClickListener);
		} else {
			portraitBar.setVisibility(GONE);
			landscapeBar.setVisibility(VISIBLE);
			int max = 1000;
			int progress = 0;
			if (progressBar != null) {
				max = progressBar.getMax();
				progress = progressBar.getProgress();
			}
			progressBar = (SeekBar) findViewById(R.id.landscape_controller_progress);
			progressBar.setOnSeekBarChangeListener(seekListener);
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			endTimeView = (TextView) findViewById(R.id.landscape_controller_end_time);
			currentTimeView = (TextView) findViewById(R.id.landscape_controller_current_time);
			controllerPlayButton = (ImageView) findViewById(R.id.landscape_controller_play);
			fullscreenButton = (ImageView) findViewById(R.id.landscape_controller_fullscreen);
			controllerPlayButton.setOnClickListener(playClickListener);
			fullscreenButton.setOnClickListener(controlClickListener);
		}
	}

	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
		// The back button shows only in landscape.
		backButton.setVisibility(this.portrait ? View.GONE : View.VISIBLE);
		updateLayout();
		updatePlayButton();
	}

	public void showDefault() {
		showWithTimeout(DEFAULT_TIMEOUT);
	}

	/**
	 * A timeout of 0 schedules no hide and leaves an earlier pending hide in place. The progress
	 * loop is always restarted at once.
	 */
	public void showWithTimeout(int timeout) {
		if (!controlsShowing) {
			updateProgress();
			if (controllerPlayButton != null) {
				controllerPlayButton.requestFocus();
			}
			setVisibility(VISIBLE);
			controlsShowing = true;
		}
		handler.removeMessages(MSG_PROGRESS);
		handler.sendEmptyMessage(MSG_PROGRESS);
		Message msg = handler.obtainMessage(MediaController.MSG_HIDE);
		if (timeout != 0) {
			handler.removeMessages(MediaController.MSG_HIDE);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	public boolean isShowing() {
		return controlsShowing;
	}

	/**
	 * Stops the progress loop; a pending hide message is not removed but finds the controller
	 * already hidden.
	 */
	public void hide() {
		if (controlsShowing) {
			handler.removeMessages(MSG_PROGRESS);
			setVisibility(GONE);
			controlsShowing = false;
		}
	}

	public void showMask() {
		defaultMask.setVisibility(VISIBLE);
		updatePlayButton();
		updateProgress();
	}

	public void onResume() {
		updatePlayButton();
		showDefault();
		updateProgress();
	}

	/**
	 * The labels and bar are cleared only while the controls show. The hide message that
	 * showDefault queues is removed once the mask is shown, so the controls stay up while loading.
	 */
	public void reset() {
		playState = STATE_LOADING;
		if (controlsShowing) {
			if (progressBar != null) {
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
			}
			if (endTimeView != null) {
				endTimeView.setText("");
			}
			if (currentTimeView != null) {
				currentTimeView.setText("");
			}
		}
		showDefault();
		if (defaultMask != null && defaultMask.getVisibility() != VISIBLE) {
			defaultMask.setVisibility(VISIBLE);
			handler.sendEmptyMessage(MSG_LOADING);
			handler.removeMessages(MSG_HIDE);
		}
		if (videoPlayButton != null) {
			videoPlayButton.setVisibility(GONE);
		}
	}

	/**
	 * Ends the loading tick loop and enters STATE_READY, which enables the big play button and
	 * tap-to-hide.
	 */
	public void onPlaybackStart() {
		if (defaultMask != null) {
			defaultMask.setVisibility(GONE);
		}
		handler.removeMessages(MediaController.MSG_LOADING);
		playState = STATE_READY;
	}

	/**
	 * progressBar is set only after updateLayout has run through setPortrait.
	 */
	public void setControlsEnabled(boolean enable) {
		progressBar.setEnabled(enable);
	}

	public void postLoadingTick() {
		handler.sendEmptyMessageDelayed(MediaController.MSG_LOADING, 30);
	}

	/**
	 * Rounds to whole seconds: 65400 ms gives "01:05", and 3599600 ms rounds to 3600 s and gives
	 * "1:00:00".
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = Math.round((float) timeMs / 1000);
		int seconds = totalSeconds % 60;
		int minutes = totalSeconds / 60 % 60;
		int hours = totalSeconds / 3600;
		formatBuilder.setLength(0);
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
				: formatter.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * Returns the position in ms, or 0 when there is no player, a seek is in progress, the
	 * duration is negative or the position is past it.
	 */
	private int updateProgress() {
		updatePlayButton();

		if (mediaPlayer == null || seeking)
			return 0;
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (duration < 0)
			return 0;
		if (position > duration)
			return 0;

		if (mediaPlayer.isPlayStateComplete()) {
			// On completion the position snaps to the duration so the bar ends full.
			position = duration;
		}
		if (progressBar != null) {
			if (duration > 0) {
				long pos = 1000L * position / duration;
				progressBar.setProgress((int) pos);
			}
			int percent = mediaPlayer.getBufferPercentage();
			if (percent >= 0)
				progressBar.setSecondaryProgress(percent * 10);
		}

		if (endTimeView != null)
			endTimeView.setText(formatTime(duration));
		if (currentTimeView != null)
			currentTimeView.setText(formatTime(position));
		return position;
	}

	/**
	 * Returns true for every event, so touches never pass through. ACTION_DOWN shows the controls
	 * with no timeout. ACTION_UP hides them only in STATE_READY, so during loading they stay
	 * visible.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				showWithTimeout(0);
				break;

			case MotionEvent.ACTION_UP:
				if (!controlsShowing || playState != STATE_READY) {
					break;
				}
				hide();
				break;

			case MotionEvent.ACTION_CANCEL:
				hide();
				break;

			default:
				break;
		}

		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		showWithTimeout(DEFAULT_TIMEOUT);
		return false;
	}

	/**
	 * uniqueDown is true only for the first down event, so key repeats and releases do not toggle
	 * playback twice. Volume and camera keys pass straight on without touching the hide timer.
	 * Back and Menu are always consumed and hide the controls. Any other key restarts the hide
	 * timer.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				togglePlayPause();
				showWithTimeout(DEFAULT_TIMEOUT);
				if (controllerPlayButton != null) {
					controllerPlayButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if (uniqueDown && mediaPlayer != null && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				updatePlayButton();
				showWithTimeout(DEFAULT_TIMEOUT);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				updatePlayButton();
				showWithTimeout(DEFAULT_TIMEOUT);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (uniqueDown) {
				hide();
			}
			return true;
		}
		showWithTimeout(DEFAULT_TIMEOUT);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The large centre button shows only when the player is paused and in STATE_READY. The bar
	 * button's icon shows pause while playing and play otherwise.
	 */
	public void updatePlayButton() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			if (videoPlayButton != null) {
				videoPlayButton.setVisibility(GONE);
			}
			if (controllerPlayButton != null) {
				controllerPlayButton.setImageResource(R.drawable.midrive_media_controller_pause);
			}
		} else {
			if (videoPlayButton != null) {
				if (playState == STATE_READY) {
					videoPlayButton.setVisibility(VISIBLE);
				} else {
					videoPlayButton.setVisibility(GONE);
				}
			}
			if (controllerPlayButton != null) {
				controllerPlayButton.setImageResource(R.drawable.midrive_media_controller_play);
			}
		}
	}

	/**
	 * An errored player is restarted instead of toggled. Pausing also asks the listener to remove
	 * its loading indicator.
	 */
	private void togglePlayPause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlayStateError()) {
				mediaPlayer.restart();
			} else if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				if (activityListener != null) {
					activityListener.removeLoading();
				}
			} else {
				mediaPlayer.start();
			}
		}
		updatePlayButton();
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(MediaController.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(MediaController.class.getName());
	}

	/**
	 * Positions and durations are in ms, as formatTime reads them. A negative buffer percentage is
	 * skipped by updateProgress.
	 */
	public interface PlayerControl {
		void start();

		void pause();

		void restart();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isPlayStateComplete();

		boolean isPlayStateError();

		int getAudioSessionId();
	}

	public interface ActivityListener {
		void OnFullScreen();

		void OnBack();

		void OnNext();

		void removeLoading();
	}
}
