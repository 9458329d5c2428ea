/*
 * A Robolectric test for QR codes. It draws a QR code with the app's generator, decodes the bitmap
 * with ZXing, and passes the result to the scanner fragment inside QRActivity. It then checks that
 * the fragment shows the result panel with the decoded text, covering both the generator and the
 * display of a scan.
 */
package com.talsatra.baseclient.utils.qr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.TestClientApp;
import com.talsatra.baseclient.activities.main_activity.fragments.QRScannerFragment;
import com.talsatra.baseclient.activities.qr.QRActivity;
import com.talsatra.baseclient.utils.QRCodeBitmapGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestClientApp.class)
public class QRScanTest {

    @Test
    public void qrCodeMadeByTheAppIsReadIntoTheScanScreen() throws Exception {
        Bitmap bitmap = QRCodeBitmapGenerator.createQRBitmapImageFromQRString("ticket-42");
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The bitmap's ARGB pixels are copied row by row, with a stride equal to the width, into
        // the array that RGBLuminanceSource reads.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // QRCodeReader.decode throws if no QR code can be read, so the generated bitmap must be
        // readable for the test to get this far.
        Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));

        // The scan screen is opened with the intent from createIntent.
        QRActivity activity = Robolectric.buildActivity(QRActivity.class, QRActivity.createIntent(
                ApplicationProvider.getApplicationContext(), null, 1, null, false, false, null)).setup().get();
        // The scanner fragment is expected in fragment_container. The cast fails if something else
        // is there.
        QRScannerFragment fragment = (QRScannerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The decoded result goes through the capture object as if the camera had scanned it. No
        // source image is passed.
        fragment.getCapture().returnResult(new BarcodeResult(decoded, null));

        View result = fragment.requireView().findViewById(R.id.qr_scan_result_container);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("ticket-42", ((TextView) fragment.requireView().findViewById(R.id.qr_scan_result)).getText().toString());
    }
}
