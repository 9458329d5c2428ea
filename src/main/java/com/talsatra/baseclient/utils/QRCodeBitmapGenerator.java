/*
 * Renders a text string as a square QR code PNG through the QRGen library, then decodes those PNG
 * bytes back into an Android Bitmap for display.
 */
package com.talsatra.baseclient.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talsatra.common.utils.Log;

import net.glxn.qrgen.android.QRCode;
import net.glxn.qrgen.core.image.ImageType;

import java.io.ByteArrayOutputStream;

public class QRCodeBitmapGenerator {


   private static final String LOG_TAG = QRCodeBitmapGenerator.class.getSimpleName();

   /**
    * Width and height in pixels passed to QRGen, so the resulting bitmap is 400 by 400.
    */
   private static final int QR_BITMAP_SIZE = 400;

   public static Bitmap createQRBitmapImageFromQRString(String qrCodeText) {
      Log.d(LOG_TAG, "createQRBitmapImageFromQRString() Generating QR for qrCodeText = " + qrCodeText);

      ByteArrayOutputStream outputStream = QRCode.from(qrCodeText)
        .to(ImageType.PNG)
        .withSize(QR_BITMAP_SIZE, QR_BITMAP_SIZE)
        .stream();
      byte[] qrCodeByteArray = outputStream.toByteArray();



      return BitmapFactory.decodeByteArray(qrCodeByteArray, 0, qrCodeByteArray.length, null);
   }


}
