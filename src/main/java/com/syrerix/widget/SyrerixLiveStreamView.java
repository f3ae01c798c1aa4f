/*
 * Hosts a full-size SurfaceView for live video, and a red statistics label over it when
 * SyrerixDeviceManager.debugFlag is set. Creating the surface binds it to SyrerixJni and starts a
 * decode thread, whose handler is given to SyrerixDeviceManager. Frames posted to that handler as
 * JPEG byte arrays are decoded into the bound surface. Destroying the surface stops the thread and
 * unbinds it. Attaching and detaching the view start and stop a one-second timer that refreshes
 * the label with counters from SyrerixDeviceManager.
 */
package com.syrerix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live video view. JPEG frames are decoded on a background thread and drawn into a surface bound
 * through SyrerixJni.
 */
public class SyrerixLiveStreamView extends FrameLayout {

	private static final String TAG = "SyrerixUI";
	private static final long TEST_FPS_TIMER_PERIOD = 1000L;
	private static final String TEST_PATH = Environment.getExternalStorageDirectory() + "/57.avi";

	private SurfaceHolder mSurfaceHolder;
	private HandlerThread decodeThread;
	private DecodeHandler jpgHandler;
	private static final String DECODE_THREAD = "JpgDecodeThread";
	private TextView testFpsTextView;
	private Timer testFpsTimer;
	private TestFpsHandler testFpsHandler;

	/**
	 * initComponents registers this view as its own holder callback, so these surface lifecycle
	 * methods start and stop the decode pipeline.
	 */
	private class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		public VideoSurfaceView(Context context) {
			super(context);
		}

		public VideoSurfaceView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			SyrerixLog.d(TAG, "v-widget surfaceCreated");
			// The surface is bound before the handler is published, so the first frame posted
			// already has a target.
			SyrerixJni.instance().bindSurface(holder.getSurface());
			// A new thread is made for each surface lifetime, because surfaceDestroyed quits the
			// previous one and a quit HandlerThread cannot be restarted.
			decodeThread = new HandlerThread(DECODE_THREAD);
			decodeThread.start();
			jpgHandler = new DecodeHandler(decodeThread.getLooper());
			SyrerixDeviceManager.instance().setLiveJpgFrameHandler(jpgHandler);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			SyrerixLog.d(TAG, "v-widget surfaceChanged, format is " + format + ", width is " + width + ", height is " + height);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			SyrerixLog.i(TAG, "v-widget surfaceDestroyed");
			// Quitting drops any queued frames that have not been decoded yet.
			decodeThread.quit();
			decodeThread = null;
			jpgHandler = null;
			SyrerixJni.instance().unbindSurface();
		}

		@Override
		public void setBackground(Drawable background) {
			SyrerixLog.d(TAG, "v-widget setBackground");
		}
	}

	private class DecodeHandler extends Handler{

		public DecodeHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is expected to hold JPEG bytes; messages without them are skipped.
			byte[] buffer = (byte[])msg.obj;
			if (buffer == null) {
				return;
			}
			SyrerixJni.instance().decodeJpeg(buffer);
		}
	}

	public SyrerixLiveStreamView(Context context) {
		super(context);

		// Every constructor adds the surface and the fps label, so a view inflated from a layout
		// shows video too.
		initComponents(context);
	}

	public SyrerixLiveStreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponents(context);
	}

	public SyrerixLiveStreamView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initComponents(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// testFpsTimerStart also returns early when no label was created.
		if (SyrerixDeviceManager.debugFlag) {
			testFpsTimerStart();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (SyrerixDeviceManager.debugFlag) {
			testFpsTimerStop();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void setBackground(Drawable background) {
		SyrerixLog.d(TAG, "v-widget setBackground");
	}

	private void initComponents(Context context) {
		// The surface fills the frame, and the label is added after it so it draws on top.
		VideoSurfaceView videoSurfaceView = new VideoSurfaceView(context);
		videoSurfaceView.getHolder().addCallback(videoSurfaceView);
		addView(videoSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (SyrerixDeviceManager.debugFlag) {
			testFpsTextView = new TextView(context);
			testFpsTextView.setTextColor(Color.RED);
			addView(testFpsTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it, the UI thread in
	 * onAttachedToWindow, so label updates run there even though the Timer fires on its own
	 * thread.
	 */
	private class TestFpsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// what 1 is the timer's tick, and obj is the view whose label is refreshed.
			if (1 == msg.what) {
				TextView textView = ((SyrerixLiveStreamView)msg.obj).testFpsTextView;
				if (null != textView) {
					textView.setText(String.format(Locale.getDefault(), "fps:%d bps:%d list_size:%d",
							SyrerixDeviceManager.instance().testFps(),
							SyrerixDeviceManager.instance().testBytesPerSecond(),
							SyrerixDeviceManager.instance().testListSize()
					));
				}
			}
		}
	}

	private void testFpsTimerStart() {
		if (null == testFpsTextView) {
			return;
		}

		testFpsHandler = new TestFpsHandler();
		// The task keeps its own reference, so a tick still running when the view detaches does
		// not read the cleared field.
		final Handler handler = testFpsHandler;
		testFpsTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = SyrerixLiveStreamView.this;
				handler.sendMessage(msg);
			}
		};
		// The first tick fires immediately, then one every TEST_FPS_TIMER_PERIOD ms (1000).
		testFpsTimer.schedule(timerTask, 0L, TEST_FPS_TIMER_PERIOD);

		SyrerixLog.d(TAG, "v-widget fps timer started");
	}

	private void testFpsTimerStop() {
		if (null == testFpsTextView) {
			return;
		}

		SyrerixLog.d(TAG, "v-widget fps timer stop");
		// Cancelling stops further ticks; a message already sent still reaches the handler, which
		// reads the label straight from the view.
		testFpsTimer.cancel();
		testFpsTimer = null;
		testFpsHandler = null;
	}
}
