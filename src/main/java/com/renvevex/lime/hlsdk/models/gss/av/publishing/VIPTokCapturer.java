/*
 * Feeds the publisher with frames read from a BufferRing on its own thread, pacing them at a
 * period derived from a frame rate. Until the publisher is connected, the thread sends a fixed
 * black 1280 x 720 frame instead. init stops any running thread and defaults the ring to the local
 * I420 ring. setPublisherConnected switches the rate between NORMAL_FPS and CONNECTING_FPS and
 * restarts a running thread a second later. Publisher debug stats are rebuilt from recommendation
 * callbacks, using the size and frame counts the thread records.
 */
package com.renvevex.lime.hlsdk.models.gss.av.publishing;

import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.torvator.camera.CallProfile;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.PublishRecommendationListener;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferHelper;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import timber.log.Timber;

public class VIPTokCapturer extends BaseVideoCapturer implements PublishRecommendationListener {
	private static final int BLACKOUT_WIDTH = 1280;
	private static final int BLACKOUT_HEIGHT = 720;
	public static final long CONNECTING_FPS = 2L;
	public static final long FROZEN_FPS = 1L;
	public static final long NORMAL_FPS = 15L;
	/**
	 * A single black frame, built once and shared by all instances.
	 */
	private static final byte[] blackoutData = BufferHelper.INSTANCE.getYuvBlackByteArray(BLACKOUT_WIDTH, BLACKOUT_HEIGHT);
    private int rotation = 0;
	private int mFPS = (int) NORMAL_FPS;
	private int mWidth = 1280;
	private int mHeight = 720;
	/**
	 * Time of the last buffer read, passed to getReadBuffer; it is -1 until a buffer has been read
	 * from the current ring.
	 */
	private long mBufferTime = -1;

	private Thread captureThread = null;
	private boolean mIsCapturing = false;
	private CallProfile callProfile;
	private BufferRing bufferRing;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Milliseconds between frames; 500 equals the CONNECTING_FPS period until setSendPeriod runs.
	 */
	private long mSendPeriod = 500;

	/**
	 * Frames sent in the current window; the previous count holds the total from the last closed
	 * window.
	 */
	private int fpsCounterCurrent;
	private int fpsCounterPrevious;
	private long startTime;
	private float publishScale = 1;
	int failedAttempts;
	private DebugStats latestDebugStats;
	private DebugStatsListener debugStatsListener = null;
	private int resolutionPreference = 4;
	private boolean isPublisherConnected = false;

	static {
		Matrix.setIdentityM(new float[16], 0);
	}

	public void setPublisherConnected(boolean publisherConnected) {
		isPublisherConnected = publisherConnected;
		if (isPublisherConnected) {
			setSendPeriod(NORMAL_FPS);
		} else {
			setSendPeriod(CONNECTING_FPS);
		}
	}


	@Override
	public void init() {
		Publisher.CameraCaptureResolution resolution = Publisher.CameraCaptureResolution.LOW;

		if(captureThread != null) {
			stopCapture();
		}

		if(bufferRing == null) {
			setBufferRing(BufferManager.INSTANCE.getLocalI420Ring());
		}
	}

	private void setSendPeriod(long fps) {
		Timber.d("andrsdk-150>>> setSendPeriod: %s", fps);
		// The rate is capped by the call profile's capturing rate, or by NORMAL_FPS when no
		// profile is held; for example, 15 gives a period of 1000 / 15 = 66 ms and 2 gives 500 ms.
		fps = Math.min(fps, callProfile == null ? NORMAL_FPS : callProfile.getCapturingFPS());

		// A zero rate stops capture and leaves the period unchanged, which also keeps the division
		// below from running.
		if(fps == 0) {
			if(captureThread != null) {
				stopCapture();
			}
			return;
		}

		mSendPeriod = 1000 / fps;

		// A running thread is stopped now and started again on the main thread one second later;
		// if none is running, the new period applies at the next start. A stopCapture before the
		// delay ends cancels the restart.
		if(captureThread != null) {
			stopCapture();
			mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startCapture();
					}
				}, 1000);
		}
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setBufferRing(BufferRing bufferRing) {
		if(this.bufferRing != bufferRing) {
			this.bufferRing = bufferRing;
			// The stored read time belongs to the old ring, so it is cleared.
			mBufferTime = -1;
		}
	}

	@Override
	public synchronized int startCapture() {
		// If capture is already running, -1 is returned and no second thread is started.
		if(mIsCapturing) {
			return -1;
		}
		startTime = SystemClock.elapsedRealtime();
		captureThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while(mIsCapturing) {
						long time = System.currentTimeMillis();
						if (isPublisherConnected) {
							BufferHandle bh = bufferRing.getReadBuffer(mBufferTime);

							if (bh != null) {
								mBufferTime = System.nanoTime();
								int type = 0;
								boolean isYuv = false;
								// This local shadows the field, so only NV21 buffers are sent with
								// the configured rotation.
								int rotation = 0;
								try {
									switch (bh.getBuffer().getImageType()) {
										case BGRA:
											type = 7; //ARGB
											break;
										case ABGR:
											type = 10;
											break;
										case ARGB:
											type = 2; //RGB32
											break;
										case I420:
											// Only YUV buffers update the width and height that
											// getCaptureSettings and the debug stats report.
											mWidth = bh.getBuffer().getWidth();
											mHeight = bh.getBuffer().getHeight();
											type = 3; //NV12
											isYuv = true;
											break;
										case NV21:
											type = 1; //YUV420SP
											rotation = VIPTokCapturer.this.rotation;
											mWidth = bh.getBuffer().getWidth();
											mHeight = bh.getBuffer().getHeight();
											isYuv = true;
											break;
									}

									// Image types outside the switch leave type at 0 and are
									// skipped, and the finally block still releases the buffer.
									if (type > 0) {
										provideBufferFrame(bh.getBuffer().getData(), type, bh.getBuffer().getWidth(), bh.getBuffer().getHeight(), rotation, isYuv, new byte[0]);
									}
								} finally {
									bh.release();
								}

								fpsCounterCurrent++;
								// Closes a window after more than ten seconds; for example, 150
								// frames in it later show as 15 fps in updateDebugStats.
								if (SystemClock.elapsedRealtime() - startTime > 10000) {
									startTime = SystemClock.elapsedRealtime();
									fpsCounterPrevious = fpsCounterCurrent;
									fpsCounterCurrent = 0;
								}
							}
						} else {
							// Here rotation is the field, since the local one is declared only in
							// the branch above.
							provideByteArrayFrame(blackoutData, 3, BLACKOUT_WIDTH, BLACKOUT_HEIGHT, rotation, false);
						}

						long timeElapsed = System.currentTimeMillis() - time;
						// Sleeps for the rest of the period; for example, a 66 ms period with 10
						// ms of work sleeps 56 ms, and work longer than the period sends the next
						// frame at once.
						long sleepTime = mSendPeriod - timeElapsed;
						if(sleepTime > 0) {
							try {
								Thread.sleep(sleepTime);
							} catch(InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, "VIPTokCapturerThread");

		// Set before the thread starts, so the loop's first check sees true.
		mIsCapturing = true;
		captureThread.start();

		return 0;
	}

	@Override
	public synchronized int stopCapture() {
		// Clearing the flag ends the loop, and the interrupt wakes a thread that is sleeping.
		// Any pending delayed restart is dropped.
		mHandler.removeCallbacksAndMessages(null);
		mIsCapturing = false;
		if(captureThread != null) {
			captureThread.interrupt();
			captureThread = null;
		}
		return 0;
	}

	@Override
	public boolean isCaptureStarted() {
		return mIsCapturing;
	}


	@Override
	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public CaptureSettings getCaptureSettings() {
		CaptureSettings settings = new CaptureSettings();
		// mFPS stays at NORMAL_FPS, while the width and height follow the last YUV buffer read.
		settings.fps = mFPS;
		settings.width = mWidth;
		settings.height = mHeight;
		settings.format = 1;
		settings.expectedDelay = 0;

		return settings;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}


	@Override
	public void onPublishRecommendation(CallProfile callProfile, DebugStats stats) {
		updateDebugStats(stats);
	}

	private void updateDebugStats(DebugStats originalStats) {
		// Divides the last window's frame count by ten using integer division, so 149 frames give
		// "14"; the loss and kbps fields are copied from the incoming stats.
		latestDebugStats = new DebugStats("Publisher",
				String.format("%s x %s", mWidth, mHeight),
				String.valueOf(fpsCounterPrevious / 10),
				originalStats.getTotalPacketLoss(),
				originalStats.getRecentPacketLoss(),
				originalStats.getRecentVideoKbps());

		updateDebugStateListener();
	}

	private void updateDebugStateListener() {
		if (debugStatsListener != null) {
			debugStatsListener.onDebugStatsUpdated(latestDebugStats);
		}
	}

	public void setDebugStatsListener(DebugStatsListener debugStatsListener) {
		this.debugStatsListener = debugStatsListener;
	}

	public interface DebugStatsListener {
		void onDebugStatsUpdated(DebugStats latestDebugStats);
	}

}
