/*
 * Describes a MULTIPLE_COPY task: a map from file tag to file URL, with credentials and bucket but
 * never a folder.
 */
package com.talsatra.common.utils.s3uploader;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class S3MultipleCopyTask extends AbsS3Task{
  /**
   * Serialized as a JSON object under the key FileTagsToFileUrls.
   */
  @SerializedName("FileTagsToFileUrls")
  private Map<String, String> mFileTagsToFileUrls;


  public S3MultipleCopyTask(Map<String, String> fileTagsToFileUrls, String accessKey, String secretAccessKey, String sessionToken, String bucketName) {
    super(TaskType.MULTIPLE_COPY, accessKey, secretAccessKey, sessionToken, bucketName, null);
    mFileTagsToFileUrls = fileTagsToFileUrls;
  }

  public Map<String, String> getFileTagsToFileUrls() {
    return mFileTagsToFileUrls;
  }

}
