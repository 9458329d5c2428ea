package com.renvevex.lime.hlsdk.core.android_util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ExtensionUtils {

  /**
   * Retrieves the MIME type for a image given its Uri, using a three-step approach:
   *
   * <p>1. It first queries the ContentResolver for a MIME type using `getType`.
   *
   * <p>2. If the MIME type is not found, it reads the first bytes of the content and infers the
   * file extension from its signature (JPEG, PNG or SVG). If successful, it looks up the
   * corresponding MIME type using `MimeTypeMap`.
   *
   * <p>3. If the content cannot be read or its signature is not recognised, it returns a default
   * MIME type for PNG.
   *
   * @param context The Android Context used for retrieving the ContentResolver.
   * @param fileUri The Uri of the file whose MIME type is to be determined.
   * @return The MIME type as a String, or a default MIME type (PNG in this case) if the type can't
   *     be determined.
   */
  public static String getImageMimeType(Context context, Uri fileUri) {
    // The resolver's answer is returned unchanged, even when it is not an image type. The content
    // is read only when it is null.
    String mimeType = context.getContentResolver().getType(fileUri);

    if (mimeType == null) {
      mimeType = guessMimeTypeFromContent(context, fileUri);
    }
    return mimeType;
  }

  private static String guessMimeTypeFromContent(Context context, Uri fileUri) {
    InputStream inputStream = null;
    try {
      inputStream = context.getContentResolver().openInputStream(fileUri);
      if (inputStream == null) {
        // A provider that gives no stream gets the PNG default, the same as unreadable content.
        return "image/png";
      }

      return guessExtensionFromStream(inputStream);
    } catch (IOException e) {
      // Read failures are logged and fall through to the PNG default instead of propagating.
      e.printStackTrace();
    } finally {
      // Runs on every path, including the early returns. A failing close is ignored so it cannot
      // replace the result.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception ignored) {
        }
      }
    }
    return "image/png";
  }

  public static String guessExtensionFromStream(InputStream inputStream) throws IOException {
    // Eight bytes is the longest signature checked (PNG). JPEG needs two bytes and SVG four.
    byte[] buffer = new byte[8];
    // Only one read is made. If it returns fewer than 8 bytes, even a JPEG or SVG prefix is not
    // examined, and PNG is returned.
    if (inputStream.read(buffer, 0, buffer.length) == buffer.length) {
      String extension = getFileExtensionFromSignature(buffer);
      if (extension != null) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      }
    }
    return "image/png";
  }

  private static String getFileExtensionFromSignature(byte[] signature) {
    // Only two bytes are compared, so any content starting with them counts as JPEG. The three
    // checks start with different bytes, so their order does not change the result.
    if (signature.length >= 2 && signature[0] == (byte) 0xFF && signature[1] == (byte) 0xD8) {
      return "jpg";
    }

    if (signature.length >= 8
        && signature[0] == (byte) 0x89
        && signature[1] == (byte) 0x50
        && signature[2] == (byte) 0x4E
        && signature[3] == (byte) 0x47
        && signature[4] == (byte) 0x0D
        && signature[5] == (byte) 0x0A
        && signature[6] == (byte) 0x1A
        && signature[7] == (byte) 0x0A) {
      return "png";
    }

    if (startsWithSvgSignature(signature)) {
      return "svg";
    }

    return null;
  }

  private static boolean startsWithSvgSignature(byte[] signature) {
    // 3C 3F 78 6D starts with '<?xm'
    // 3C 73 76 67 starts with '<svg'
    if (signature.length >= 4) {
      // US-ASCII decoding keeps this a byte-for-byte comparison.
      String signatureStart = new String(signature, 0, 4, StandardCharsets.US_ASCII);
      return signatureStart.equals("<?xm") || signatureStart.equals("<svg");
    }

    return false;
  }
}
