/*
 * Holds common MIME type strings and static checks that classify a MIME type, either by exact
 * match or by prefix and substring. Only the exact-match checks accept null.
 */
package com.renvevex.lime.hlsdk.core.android_util;

public class ExtensionConstants {
  public static final String MIME_TYPE_IMAGE_PNG = "image/png";
  public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
  public static final String MIME_TYPE_IMAGE_JPG = "image/jpg";
  public static final String MIME_TYPE_PDF = "application/pdf";
  public static final String MIME_TYPE_TEXT = "text/plain";
  public static final String MIME_TYPE_AUDIO_MP3 = "audio/mpeg";
  public static final String MIME_TYPE_VIDEO_MP4 = "video/mp4";

  /**
   * The match is exact and case-sensitive against the three constants. A null argument yields
   * false because equals is called on the constant.
   */
  public static boolean isNativelySupportedImageType(String mimeType) {
    return MIME_TYPE_IMAGE_JPEG.equals(mimeType) || MIME_TYPE_IMAGE_PNG.equals(mimeType)
            || MIME_TYPE_IMAGE_JPG.equals(mimeType);
  }

  public static boolean isImageMimeType(String mimeType){
    return mimeType.startsWith("image");
  }

  /**
   * Rejects any image subtype that contains tiff, so "image/tiff" gives false and "image/png"
   * gives true. A null argument throws.
   */
  public static boolean isImageCanBeShown(String mimeType){
    return isImageMimeType(mimeType) && !mimeType.contains("tiff");
  }

  public static boolean isImageSVGMimeType(String mimeType){
    return mimeType.startsWith("image") && mimeType.contains("svg");
  }

  public static boolean isVideoMimeType(String mimeType){
    return mimeType.startsWith("video");
  }

  public static boolean isPDFMimeType(String mimeType){
    return MIME_TYPE_PDF.equals(mimeType);
  }

  public static boolean isAudioMimeType(String mimeType){
    return mimeType.startsWith("audio");
  }
}
