/*
 * Runs a capture screen that takes one photo or one video and returns the saved file to the caller
 * as the activity result. Callers build the launch intent with the static start and
 * createCaptureMediaIntent helpers, which carry the subtitle, media type and optional output URI.
 * onCreate reads these extras, sets up the picture and video size selectors, bitrates and
 * duration, and picks the starting mode. Button presses drive the CameraView, and its listener
 * sends results to onPicture, onVideo or onError. A view model holds the current mode and the
 * recording clock, which feeds the timer text and progress ring. Each capture path closes the
 * camera and finishes, setting RESULT_OK with the type, file URI and width values when a result is
 * produced.
 */
package com.talsatra.baseclient.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.BasePushActivity;
import com.talsatra.baseclient.camera.vm.CameraViewModel;
import com.talsatra.baseclient.camera.vm.states.CameraResponse;
import com.talsatra.baseclient.camera.vm.states.RecordResponse;
import com.talsatra.baseclient.utils.ClientAndroidUtils;
import com.talsatra.baseclient.views.AnimatedDonutProgress;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.NavigationEvent;
import com.talsatra.common.liveVideo.signals.UserStateSignal;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.CaptureImageHelper;
import com.talsatra.common.utils.DateUtils;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TimeUtils;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.ViewUtils;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.utils.video.VideoManagerHelper;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class CameraActivity extends BasePushActivity {

	/**
	 * onError retries opening after a preview-start failure while mOpenCameraRetryCount is below
	 * this. The count is only ever incremented, so a limit of 1 allows one retry per activity
	 * instance.
	 */
	private static final int CAMERA_OPEN_RETRY_LIMIT = 1;
	private static final String FILE_PREFIX_VIDEO = "VID-";
	private static final String FILE_PREFIX_IMAGE = "IMG-";

	private static final String FLASH_LIGHT_STATE = "flash_state";
	private static final String MEDIA_TYPE_ARGUMENT = "capture_media_type";
	/**
	 * Default for the VIDEO_QUALITY extra, which the video size selector uses as the minimum width
	 * in pixels.
	 */
	private static final int DEFAULT_VIDEO_WIDTH = 1080;
	/**
	 * 13,312,000, passed to setVideoBitRate when the caller gives no VIDEO_BITRATE extra.
	 */
	private static final int DEFAULT_VIDEO_BITRATE = 13312 * 1000;
	/**
	 * 49,152, passed to setAudioBitRate when the caller gives no AUDIO_BITRATE extra.
	 */
	private static final int DEFAULT_AUDIO_BITRATE = 48 * 1024;
	/**
	 * 8,388,608 pixels, which minArea compares against width times height.
	 */
	private static final int DEFAULT_PICTURE_SIZE = 1024 * 1024 * 8;// 8 megapixels

	private static final String TAG = CameraActivity.class.getSimpleName();

	/**
	 * A stop press made before 2000 ms of recording is postponed until this point, not ignored.
	 */
	public static final long MINIMUM_ALLOWED_RECORD_TIME = TimeUnit.SECONDS.toMillis(2);

	/**
	 * 9:16 is the only video ratio and the fallback ratio for pictures; 3:4 is the picture ratio,
	 * flipped to 4:3 in landscape.
	 */
	private static final AspectRatio RATIO_9_16 = AspectRatio.of(9, 16);
	private static final AspectRatio RATIO_3_4 = AspectRatio.of(3, 4);

	private CameraView camera;
	private AnimatedDonutProgress donutProgress;
	private ImageButton togglePictureVideo;
	private ImageButton stopRecord;
	private ImageButton toggleTorch;
	private Button capturePicture;
	private Button captureVideo;
	private Button toggleCamera;
	private TextView cameraRecordingTime;
	private Toolbar toolbar;

	/**
	 * Comes from the caller or is generated in the cache folder; a .jpeg or .mp4 extension is
	 * added to its path when mOutputFile is built.
	 */
	private Uri mOutputUri;
	private File mOutputFile;
	private boolean mSaveVideoToGallery;
	private int mDurationLimit;
	/**
	 * Starts as the requested minimum video width. It is overwritten with the real video width
	 * when recording starts and again when the video arrives, and is returned as VIDEO_QUALITY.
	 */
	private int mVideoQuality;
	private int mVideoBitrate;
	private int mAudioBitrate;
	/**
	 * Width in pixels of the saved picture, measured after cropping when a crop happens; returned
	 * as IMAGE_QUALITY.
	 */
	private int mImageQuality;
	private int mOpenCameraRetryCount;

	/**
	 * Latest elapsed time from the view model, used for the progress ring and for postponing early
	 * stop presses.
	 */
	private long mRecordedTimeInMSec;
	private CameraViewModel mCameraViewModel;
	/**
	 * Kept across recreation through onSaveInstanceState and applied again in onOpened.
	 */
	private boolean mTorchOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Camera", "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

		// Restored before the camera opens so that onOpened can turn the torch back on.
		if (savedInstanceState != null) {
			mTorchOn = savedInstanceState.getBoolean(FLASH_LIGHT_STATE);
		}

		setContentView(R.layout.activity_camera);
		initUI();

		CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
		// Prepare to work.
		mCameraViewModel = ViewModelProviders.of(this).get(CameraViewModel.class);

		// Mode changes published by the view model are applied back to the view and buttons.
		mCameraViewModel.getCameraResponseLiveData().observe(this, getCameraResponseObserver());

		mCameraViewModel.getRecordTimeResponseLiveData().observe(this, getRecordTimeObserver());

		initToolbar();
		mCameraViewModel.getMode();
		initClickListeners();
		// Attached here, before onStart calls openCameraSafe, so the first open already reaches
		// onOpened.
		camera.addCameraListener(getCameraListener());

		// read parameters for capture
		getIntentData(getIntent());

		// init camera view based on parameters received
		initCameraSettings();

		// Runs last because setPictureMode needs the view model and the views set up above.
		initCaptureState();
	}

	private void initUI() {
		camera = findViewById(R.id.camera);
		togglePictureVideo = findViewById(R.id.toggle_picture_video);
		cameraRecordingTime = findViewById(R.id.camera_recording_time);
		donutProgress = findViewById(R.id.donut_progress);
		captureVideo = findViewById(R.id.captureVideo);
		capturePicture = findViewById(R.id.capturePicture);
		toggleCamera = findViewById(R.id.toggleCamera);
		stopRecord = findViewById(R.id.stopRecord);
		toggleTorch = findViewById(R.id.toggleTorch);
		toolbar = findViewById(R.id.toolbar);
	}

	/**
	 * Type 0 locks picture mode and 1 locks video mode, both hiding the toggle. Any other value,
	 * including -1 when the extra is absent, starts in picture mode with the toggle left visible.
	 */
	private void initCaptureState() {
		final int captureType = getIntent().getIntExtra(MEDIA_TYPE_ARGUMENT, -1);
		switch (captureType) {
			case 0: { // image
				setPictureMode();
				togglePictureVideo.setVisibility(View.GONE);
				break;
			}
			case 1: { // video
				// Video mode is applied in a post to the main handler, so it runs after onCreate
				// returns.
				BaseTalsaTraApplication.getMainAppHandler().post(this::setVideoMode);
				togglePictureVideo.setVisibility(View.GONE);
				break;
			}
			default: {
				setPictureMode();
				break;
			}
		}
	}

	private Observer<CameraResponse> getCameraResponseObserver() {
		return cameraResponse -> {
			switch (cameraResponse.getMode()) {
				case PICTURE:
					setPictureMode();
					break;
				case VIDEO:
					setVideoMode();
					break;
			}
		};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Opens the camera only when this result grants CAMERA; results without a CAMERA grant are
		// ignored.
		if (isCameraPermissionGranted(permissions, grantResults)) {
			openCameraSafe();
		}
	}

	/**
	 * Returns true if any CAMERA entry in the index-aligned arrays was granted, and false for
	 * empty arrays or when only other permissions appear.
	 */
	private boolean isCameraPermissionGranted(String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			final String permission = permissions[i];
			if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
				final boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					return true;
				}
			}
		}
		return false;
	}

	@NonNull
	private CameraListener getCameraListener() {
		// Sends each CameraView callback to its private handler. The VideoResult is dropped
		// because the recording was already written to mOutputFile.
		return new CameraListener() {
			@Override
			public void onCameraOpened(CameraOptions options) {
				CameraActivity.this.onOpened(options);
			}

			@Override
			public void onPictureTaken(PictureResult result) {
				CameraActivity.this.onPicture(result);
			}

			@Override
			public void onVideoTaken(VideoResult result) {
				CameraActivity.this.onVideo();
			}

			@Override
			public void onCameraError(CameraException exception) {
				CameraActivity.this.onError(exception);
			}
		};
	}

	private Observer<RecordResponse> getRecordTimeObserver() {
		return recordResponse -> {
			cameraRecordingTime.setText(recordResponse.getFormattedTime());
			// calculate percentage of the total expected video time
			mRecordedTimeInMSec = recordResponse.getTime();
			final float totalVideoTimeSeconds = 180.0f;// in seconds
			// Example: 45,500 ms becomes 45 whole seconds, and 45 / 180 * 100 = 25, so the ring
			// shows 25 percent. toSeconds truncates, so progress moves in whole-second steps
			// against a fixed 180 seconds.
			final float percentage = (TimeUnit.MILLISECONDS.toSeconds(mRecordedTimeInMSec) / totalVideoTimeSeconds) * 100;
			donutProgress.setProgress((int) percentage);
		};
	}

	private void initClickListeners() {
		togglePictureVideo.setOnClickListener(v -> togglePictureVideo());
		capturePicture.setOnClickListener(v -> capturePicture());
		captureVideo.setOnClickListener(v -> captureVideo());
		toggleCamera.setOnClickListener(v -> toggleCamera());
		stopRecord.setOnClickListener(v -> {
			if (mRecordedTimeInMSec < MINIMUM_ALLOWED_RECORD_TIME) {
				// delay stopping until the minimum record time is reached
				BaseTalsaTraApplication.getMainAppHandler().postDelayed(this::stopRecord, MINIMUM_ALLOWED_RECORD_TIME - mRecordedTimeInMSec);
			} else {
				stopRecord();
			}
		});
		// Passing false makes each tap flip the torch state.
		toggleTorch.setOnClickListener(v -> toggleTorch(false));
	}

	private void initToolbar() {
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.camera_title);
		final String subTitle = getIntent().getStringExtra("SUB_TITLE");
		// A missing SUB_TITLE extra gives null, which leaves the toolbar without a subtitle.
		getSupportActionBar().setSubtitle(subTitle);
	}

	/**
	 * Missing extras fall back to the defaults above. A null OUTPUT_URI leaves mOutputUri null, so
	 * a cache path is generated at capture time. Any exception while reading finishes the
	 * activity.
	 */
	private void getIntentData(Intent intent) {
		if (intent != null) {
			try {
				mOutputUri = intent.getParcelableExtra("OUTPUT_URI");
				mDurationLimit = intent.getIntExtra("DURATION_LIMIT", VideoManagerHelper.MAX_VIDEO_LENGTH_MSEC);
				mVideoQuality = intent.getIntExtra("VIDEO_QUALITY", DEFAULT_VIDEO_WIDTH);
				mVideoBitrate = intent.getIntExtra("VIDEO_BITRATE", DEFAULT_VIDEO_BITRATE);
				mAudioBitrate = intent.getIntExtra("AUDIO_BITRATE", DEFAULT_AUDIO_BITRATE);
			} catch (Exception e) {
				Log.e(TAG, "getIntentData " + e, e);
				finish();
			}
		}
	}

	/**
	 * Builds a file URI in the cache folder named prefix plus a timestamp, with no extension.
	 */
	private static Uri getTempFileUri(String prefix) {
		final File tempFolder = FileUtils.getCacheFolder();
		final String currentTimeName = DateUtils.toDateTimeAsFileNamePart(TimeUtils.getCurrentTime());
		final String fileName = prefix + currentTimeName;
		return Uri.fromFile(new File(tempFolder, fileName));
	}

	/**
	 * Picture sizes are tried in order: the smallest exact 3:4 (4:3 in landscape) size of at least
	 * 8 MP, then the smallest exact 9:16 of at least 8 MP, then the largest of the orientation
	 * ratio, then the largest 9:16. Tolerance 0 means only exact ratios match.
	 */
	private void initCameraSettings() {
		//set picture size selector ( Takes portrait and Landscape based on the screen orientation)
		final AspectRatio aspectRatio;
		if (AndroidUtils.isScreenOrientationPortrait()) {
			aspectRatio = RATIO_3_4;
		} else {
			aspectRatio = RATIO_3_4.flip();
		}
		final SizeSelector finalSizeSelectorPic = SizeSelectors.or(
				//1.the exact ratio matching
				SizeSelectors.and(
						SizeSelectors.aspectRatio(aspectRatio, 0),
						//2. at least 8 megapixels
						SizeSelectors.minArea(DEFAULT_PICTURE_SIZE),
						//3. and the smallest size
						SizeSelectors.smallest()),
				SizeSelectors.and(SizeSelectors.aspectRatio(RATIO_9_16, 0),
						//2. at least 8 megapixels
						SizeSelectors.minArea(DEFAULT_PICTURE_SIZE),
						//3. and the smallest size
						SizeSelectors.smallest()),
				SizeSelectors.and(SizeSelectors.aspectRatio(aspectRatio, 0),
						//1.and the biggest
						SizeSelectors.biggest()),
				SizeSelectors.and(SizeSelectors.aspectRatio(RATIO_9_16, 0),
						//1.and the biggest
						SizeSelectors.biggest()));
		camera.setPictureSize(finalSizeSelectorPic);


		// Video uses the smallest exact 9:16 size whose width is at least mVideoQuality, and
		// otherwise the largest 9:16 size. mVideoQuality must already be read from the intent,
		// which is why getIntentData runs first in onCreate.
		final SizeSelector finalSizeSelectorVideo = SizeSelectors.or(
				//1.the exact ratio matching
				SizeSelectors.and(
						SizeSelectors.aspectRatio(RATIO_9_16, 0),
						//2.the smallest of at least the requested width
						SizeSelectors.minWidth(mVideoQuality),
						SizeSelectors.smallest()),
				SizeSelectors.and(SizeSelectors.aspectRatio(RATIO_9_16, 0),
						//1.and the biggest
						SizeSelectors.biggest()));
		camera.setVideoSize(finalSizeSelectorVideo);

		//set Video settings
		//we are forcing the H.264
		camera.setVideoCodec(VideoCodec.H_264);
		//ENABLING Max video length
		camera.setVideoMaxDuration(mDurationLimit);
		camera.setVideoBitRate(mVideoBitrate);
		camera.setAudioBitRate(mAudioBitrate);
	}

	/**
	 * True unless the size reduces to exactly 4:3. For example, 4000x3000 is written as is, while
	 * 3000x4000 or 4000x2250 goes through cropping.
	 */
	private boolean isImageCropNeeded(Size imageSize) {
		AspectRatio imageRatio = AspectRatio.of(imageSize);
		return !imageRatio.equals(RATIO_3_4.flip());
	}

	@Override
	protected void onResume() {
		super.onResume();
		//set status bar color
		ClientAndroidUtils.setStatusBarColorResId(this, R.color.black);
	}

	@Override
	protected void onStart() {
		super.onStart();
		openCameraSafe();
	}

	@Override
	protected void onStop() {
		// Leaving the screen ends any recording and closes the camera; onStart opens it again on
		// return.
		super.onStop();
		stopRecord();
		camera.close();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		closeCamera();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");

		releaseResourcesAndExit(true);
	}

	/**
	 * The camera is closed before finish so it is released at once. Passing true also deletes
	 * mOutputFile, which the back path uses to discard a capture.
	 */
	private void releaseResourcesAndExit(boolean isDeleteFile) {
		if (isDeleteFile) {
			deleteMediaFile();
		}
		closeCamera();
		finish();
	}

	private void deleteMediaFile() {
		FileUtils.deleteFile(mOutputFile);
	}

	/**
	 * Removes the cached image entry keyed by the file URI as well as the file, so a reused output
	 * path starts empty.
	 */
	private void clearMediaFileBeforeStoring() {
		if (mOutputFile != null) {
			ImageManager.deleteTempCacheImage(Uri.fromFile(mOutputFile).toString());
			FileUtils.deleteFile(mOutputFile);
		}
	}

	private void closeCamera() {
		Log.d(TAG, "closeCamera, isOpened()=" + camera.isOpened());
		// Closes only an open camera, so the exit paths can call this in any state.
		if (camera.isOpened()) {
			camera.close();
		}
	}

	//Camera Call backs
	//---------------------------------------------------------------------------------
	private void onOpened(CameraOptions options) {
		if (mTorchOn) {
			// forceOn keeps the torch on rather than flipping the restored state off.
			toggleTorch(true);
		}
	}

	/**
	 * Known reasons show a toast, delete the output file and exit. Unknown reasons exit without a
	 * toast and keep the file. A preview failure first tries one reopen.
	 */
	private void onError(@NonNull CameraException exception) {
		final int exceptionReason = exception.getReason();
		int errorTextId = 0;
		switch (exceptionReason) {
			case CameraException.REASON_FAILED_TO_CONNECT: {
				errorTextId = R.string.failed_connecting_camera;
				break;
			}
			case CameraException.REASON_FAILED_TO_START_PREVIEW: {
				//retry opening the camera once before giving up
				if (retryCameraOpenIfNeeded()) {
					return;
				}
				errorTextId = R.string.failed_starting_camera_preview;
				break;
			}
			case CameraException.REASON_VIDEO_FAILED: {
				errorTextId = R.string.failed_to_capture_video;
				break;
			}
			case CameraException.REASON_PICTURE_FAILED: {
				errorTextId = R.string.failed_to_capture_image;
				break;
			}
			default:
				break;
		}
		Log.e(TAG, "CameraActivity.onError(), exceptionReason = " + exceptionReason, exception);

		boolean shouldFinish = true;
		//the media file is deleted only when an error message is shown
		if (errorTextId != 0) {
			Toaster.show(errorTextId);
		} else {
			shouldFinish = false;
		}
		// Always exits; the flag only decides whether mOutputFile is deleted.
		releaseResourcesAndExit(shouldFinish);
	}

	/**
	 * Returns true only when a retry was made and open did not throw, so onError stops there. Once
	 * the count reaches the limit, it returns false and the preview error is shown.
	 */
	private boolean retryCameraOpenIfNeeded() {
		Log.d(TAG, "retryCameraOpenIfNeeded() called");
		if (mOpenCameraRetryCount < CAMERA_OPEN_RETRY_LIMIT) {
			Log.d(TAG, "retryCameraOpenIfNeeded(), mOpenCameraRetryCount < CAMERA_OPEN_RETRY_LIMIT, mOpenCameraRetryCount = " + mOpenCameraRetryCount);
			mOpenCameraRetryCount++;
			return openCameraSafe();
		}
		return false;
	}

	/**
	 * Any exception from open becomes false, which lets onError go on to the preview error
	 * message.
	 */
	private boolean openCameraSafe() {
		Log.d(TAG, "openCameraSafe");
		try {
			camera.open();
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Picks the output file, then either writes the JPEG directly when it is already 4:3 or
	 * decodes a bitmap to crop. Both paths end in pictureIsReady or a picture failure.
	 */
	private void onPicture(@NonNull PictureResult result) {
		Size size = camera.getPictureSize();
		Log.d(TAG, "onPicture: W: " + size.getWidth() + " H: " + size.getHeight());

		// return here is if we already started the video recording
		if (camera.isTakingVideo()) {
			return;
		}
		if (mOutputUri == null) {
			//generate output path
			mOutputUri = getTempFileUri(FILE_PREFIX_IMAGE);
		}
		// Example: a generated URI ending in IMG- plus a timestamp becomes that path plus .jpeg; a
		// caller URI also gets .jpeg added.
		mOutputFile = new File(mOutputUri.getPath() + ".jpeg");
		//clear file if already exists
		clearMediaFileBeforeStoring();

		if (!isImageCropNeeded(size)) {
			mImageQuality = size.getWidth();
			// mImageQuality is set to the picture width before the result intent is built.
			// A null file means the picture could not be written.
			result.toFile(mOutputFile, file -> {
				if (file != null) {
					pictureIsReady();
				} else {
					onError(new CameraException(CameraException.REASON_PICTURE_FAILED));
				}
			});
		} else {
			// The decoded picture goes to cropBitmap, which writes the file itself.
			result.toBitmap(this::cropBitmap);
		}
	}

	private void cropBitmap(Bitmap originalBitmap) {
		// Cropping and writing run on a background thread. pictureIsReady runs only when the write
		// succeeded; a failed crop or write ends as a failed picture.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			boolean written = false;
			try {
				// The ratio passed is 4 / 3, about 1.333, taken as getY() over getX() of 3:4.
				final Bitmap cropped = BitmapUtil.cropBitmapByRatio(originalBitmap, (float) RATIO_3_4.getY() / RATIO_3_4.getX());
				// Taken from the cropped bitmap so that IMAGE_QUALITY matches the saved file.
				mImageQuality = cropped.getWidth();
				written = BitmapUtil.writeBitmapToFile(cropped, mOutputFile, Bitmap.CompressFormat.JPEG);
			} catch (Exception e) {
				Log.e(TAG, "cropBitmap " + e.getMessage(), e);
			}
			if (written) {
				pictureIsReady();
			} else {
				onError(new CameraException(CameraException.REASON_PICTURE_FAILED));
			}
		});
	}

	private void pictureIsReady() {
		Log.d(TAG, "pictureIsReady");
		closeCamera();
		// Type 0 marks a picture in the result intent.
		setResult(RESULT_OK, createResultIntent(0));
		finish();
	}

	/**
	 * Updates mVideoQuality from the final video size when one is reported. It then returns type 1
	 * with the file, unless gallery saving is on, in which case no result is set.
	 */
	private void onVideo() {
		Log.d(TAG, "onVideo");
		final Size size = camera.getVideoSize();
		if (size != null) {
			Log.d(TAG, "onVideo: W: " + size.getWidth() + " H: " + size.getHeight());
			mVideoQuality = size.getWidth();
		}
		if (mSaveVideoToGallery) {
			CaptureImageHelper.saveVideoToGallery(mOutputFile);
		} else {
			setResult(RESULT_OK,
					createResultIntent(1));
		}
		closeCamera();
		finish();
	}

	@NonNull
	private Intent createResultIntent(int type) {
		final Intent intent = new Intent();
		intent.putExtra("TYPE", type);
		intent.putExtra("OUTPUT_URI", Uri.fromFile(mOutputFile));
		intent.putExtra("VIDEO_QUALITY", mVideoQuality);
		intent.putExtra("IMAGE_QUALITY", mImageQuality);
		return intent;
	}

	private void togglePictureVideo() {
		if (camera.getMode() == Mode.PICTURE) {
			setVideoMode();
		} else {
			setPictureMode();
		}
	}

	/**
	 * Shows the picture button, sets the toggle icon to video, records the mode in the view model,
	 * and sizes the preview at 3:4 in portrait or 4:3 in landscape.
	 */
	private void setPictureMode() {
		camera.set(Mode.PICTURE);
		mCameraViewModel.setMode(Mode.PICTURE);
		capturePicture.setVisibility(View.VISIBLE);
		captureVideo.setVisibility(View.INVISIBLE);
		togglePictureVideo.setImageResource(R.drawable.ic_camera_video); // change icon
		AspectRatio aspectRatio;
		if (AndroidUtils.isScreenOrientationPortrait()) {
			aspectRatio = RATIO_3_4;
		} else {
			aspectRatio = RATIO_3_4.flip();
		}
		prepareView(aspectRatio);
	}

	private void setVideoMode() {
		camera.set(Mode.VIDEO);
		mCameraViewModel.setMode(Mode.VIDEO);
		captureVideo.setVisibility(View.VISIBLE);
		capturePicture.setVisibility(View.INVISIBLE);
		togglePictureVideo.setImageResource(R.drawable.camera_picture_ic); // change icon
		// The video preview is 16:9 (9:16 flipped) in any orientation.
		prepareView(RATIO_9_16.flip());
	}

	private void prepareView(AspectRatio aspectRatio) {
		// Passes "W, " followed by the ratio's string form to ViewUtils.changeViewDimensionRatio.
		ViewUtils.changeViewDimensionRatio(camera, "W, " + aspectRatio);
	}

	private void capturePicture() {
		// pictures are taken only in picture mode
		if (camera.getMode() == Mode.VIDEO) {
			return;
		}
		// Presses during a picture in progress are ignored, so rapid taps take one picture.
		if (camera.isTakingPicture()) {
			return;
		}
		camera.takePicture();
	}

	private void captureVideo() {
		// videos are recorded only in video mode
		if (camera.getMode() == Mode.PICTURE) {
			return;
		}
		// Blocks a second recording, and blocks a recording start while a picture is in progress.
		if (camera.isTakingPicture() || camera.isTakingVideo()) {
			return;
		}
		if (mOutputUri == null) {
			//generate output path
			mOutputUri = getTempFileUri(FILE_PREFIX_VIDEO);
		}
		mOutputFile = new File(mOutputUri.getPath() + ".mp4");
		//clear file if already exists
		clearMediaFileBeforeStoring();
		// The old file is cleared before takeVideo so the recording starts on an empty path. The
		// view model clock then starts and drives the timer and ring.
		camera.takeVideo(mOutputFile);
		mCameraViewModel.startRecord();
		// update icons for recording
		captureVideo.setVisibility(View.INVISIBLE);
		togglePictureVideo.setVisibility(View.INVISIBLE);
		cameraRecordingTime.setVisibility(View.VISIBLE);
		stopRecord.setVisibility(View.VISIBLE);
		donutProgress.setVisibility(View.VISIBLE);
		donutProgress.setAnimationDuration(0);
		// Locks the screen to its current rotation for the recording.
		getRotation(this);
		// Reads the chosen size now, so mVideoQuality holds the real width even if onVideo gets no
		// size.
		final Size size = camera.getVideoSize();
		if (size != null) {
			Log.d(TAG, "captureVideo: W: " + size.getWidth() + " H: " + size.getHeight());
			mVideoQuality = size.getWidth();
		}
	}

	private void toggleCamera() {
		if (camera.isTakingPicture()) {
			return;
		}
		if (camera.isTakingVideo()) {
			return;
		}
		// Facing changes only when neither a picture nor a video is being captured.
		camera.toggleFacing();
	}

	private void stopRecord() {
		// we are not recording
		if (!camera.isTakingVideo()) {
			return;
		}
		camera.stopVideo();
		//update state
		clearRecordingState();
	}

	/**
	 * Closes the camera, stops the view model clock, and shows the record button and toggle again.
	 */
	private void clearRecordingState() {
		camera.close();
		mCameraViewModel.stopRecord();
		donutProgress.setProgress(0);
		captureVideo.setVisibility(View.VISIBLE);
		togglePictureVideo.setVisibility(View.VISIBLE);
		cameraRecordingTime.setVisibility(View.INVISIBLE);
		stopRecord.setVisibility(View.INVISIBLE);
	}

	// locks the screen orientation to the current display rotation while recording
	@SuppressWarnings("deprecation")
	private void getRotation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay()
				.getRotation();
		// Each Surface rotation maps to its fixed orientation, for example ROTATION_90 to
		// landscape; other values leave the orientation unchanged.
		switch (rotation) {
			case Surface.ROTATION_0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_90:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_180:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			default:
				break;
		}
	}

	private void toggleTorch(boolean forceOn) {
		// Example: with forceOn false, off turns on and on turns off; forceOn true always turns it
		// on. The button's selected state mirrors mTorchOn.
		mTorchOn = forceOn || !mTorchOn;
		camera.setFlash(mTorchOn ? Flash.TORCH : Flash.OFF);
		toggleTorch.setSelected(mTorchOn);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar up arrow acts like back, so it deletes the output file and exits.
		onBackPressed();
		return true;
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		// Stores torch state for onCreate to restore.
		savedInstanceState.putBoolean(FLASH_LIGHT_STATE, mTorchOn);
		super.onSaveInstanceState(savedInstanceState);
	}

	public static void startForImageCapture(Context context, Fragment fragment, String subtitle, Uri outputUri, int requestCode) {
		// Media type 0 locks the screen to picture mode, and 1 (below) locks it to video.
		start(context, fragment, subtitle, 0, outputUri, requestCode);
	}

	public static void startForVideoRecord(Context context, Fragment fragment, String subtitle, Uri outputUri, int requestCode) {
		start(context, fragment, subtitle, 1, outputUri, requestCode);
	}

	/**
	 * If the context implements CameraResourceHolder, its camera is released first. A USING_CAMERA
	 * navigation event is then posted and the screen starts for result from the fragment if given,
	 * else from the context. Without a fragment the context must be an Activity, or an
	 * IllegalArgumentException is thrown.
	 */
	private static void start(Context context, Fragment fragment, String subtitle, int mediaType, Uri outputUri, int requestCode) {
		final Intent intent = createCaptureMediaIntent(context, subtitle, mediaType, outputUri);
		if (context instanceof CameraResourceHolder) {
			((CameraResourceHolder) context).releaseCamera();
		}
		if (fragment != null) {
			FBEventBus.getBus()
					.post(new NavigationEvent(UserStateSignal.CurrentState.USING_CAMERA));
			fragment.startActivityForResult(intent, requestCode);
		} else {
			if (!(context instanceof Activity)) {
				throw new IllegalArgumentException("When starting for result context must be Activity");
			}
			FBEventBus.getBus()
					.post(new NavigationEvent(UserStateSignal.CurrentState.USING_CAMERA));
			((Activity) context).startActivityForResult(intent, requestCode);
		}
	}

	public static Intent createCaptureMediaIntent(@NonNull Context context, String subtitle) {
		// Media type -1 starts in picture mode with the picture/video toggle visible.
		return createCaptureMediaIntent(context, subtitle, -1);
	}

	public static Intent createCaptureMediaIntent(@NonNull Context context, String subtitle, int mediaType) {
		return createCaptureMediaIntent(context, subtitle, mediaType, null);
	}

	/**
	 * A null output URI makes the activity generate a cache file path at capture time.
	 */
	public static Intent createCaptureMediaIntent(@NonNull Context context, String subtitle, int mediaType, Uri outputUri) {
		final Intent intent = new Intent(context, CameraActivity.class);
		intent.putExtra("SUB_TITLE", subtitle);
		intent.putExtra(MEDIA_TYPE_ARGUMENT, mediaType);
		intent.putExtra("OUTPUT_URI", outputUri);
		return intent;
	}
}
