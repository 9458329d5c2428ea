package com.talsatra.common.utils.s3uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Routes the uploader's 'action_status' broadcasts to the four callbacks. The action and extra
 * keys must match the sender's strings exactly.
 */
public abstract class S3UploadEventReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && "action_status".equals(intent.getAction())) {

      String filePath = intent.getStringExtra("extra_status_file_path");
      String status = intent.getStringExtra("extra_status");
      String fileTag = intent.getStringExtra("extra_image_tag");

      // Status values not listed here are ignored.
      switch (status) {
        case "status_completed":
          String fileKeyOnS3 = intent.getStringExtra("extra_file_key_on_s3");
          onSingleUploadCompleted(fileTag, filePath, fileKeyOnS3);
          break;
        case "status_in_progress":
          // Progress falls back to 0 when the extra is absent.
          int progress = intent.getIntExtra("extra_status_progress_value", 0);
          onProgress(fileTag, filePath, progress);
          break;
        case "status_error":
          onError(fileTag, filePath);
          break;
        case "status_multiple_completed":
          onMultipleUploadCompleted();
          break;

      }
    }
  }

  /**
   * called when an S3 upload successfully completes
   *
   * @param fileTag     An id to identify the purpose of the file on the application network level
   * @param filePath    File path
   * @param fileKeyOnS3 File path on S3
   */
  public abstract void onSingleUploadCompleted(String fileTag, String filePath, String fileKeyOnS3);

  /**
   * called when a S3 upload failed
   *
   * @param fileTag  An id to identify the purpose of the file on the application network level
   * @param filePath File path
   */
  public abstract void onError(String fileTag, String filePath);

  /**
   * called during the upload process.
   *
   * @param fileTag  An id to identify the purpose of the file on the application network level
   * @param filePath File path
   * @param progress Upload progress value
   */
  public abstract void onProgress(String fileTag, String filePath, int progress);

  /**
   * called when multiple image upload completes
   */
  public abstract void onMultipleUploadCompleted();


  /**
   * Matches on the action only. register() also adds the default category.
   */
  public static IntentFilter getIntentFilter() {
    return new IntentFilter("action_status");
  }

  public void register(Context context) {
    IntentFilter statusIntentFilter = new IntentFilter();
    statusIntentFilter.addAction("action_status");
    statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    // From API 33 a dynamically registered receiver must declare its export status. Not exported
    // means it only gets broadcasts from this app or the system.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(this, statusIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(this, statusIntentFilter);
    }
  }

  /**
   * Must pair with register on the same context. Unregistering a receiver that is not registered
   * throws IllegalArgumentException.
   */
  public void unregister(Context context) {
      context.unregisterReceiver(this);
  }
}
