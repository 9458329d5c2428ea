package com.talsatra.baseclient.utils.qr;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Capture manager that hands each decoded QR code to a callback instead of finishing the activity,
 * so the screen can show the code and wait for the user to approve it. When the callback does not
 * take the code (see {@link #onResultShown()}), scanning goes on.
 */
public class FBCaptureManager extends CaptureManager {

    public interface IQRScanCallback {
        /**
         * @param data the scan result, as {@link CaptureManager#resultIntent} builds it
         */
        void onQRScanFinished(Intent data);

        void onQRScanApproved();
    }

    private final IQRScanCallback mCallback;
    private boolean mResultShown;

    public FBCaptureManager(Activity activity, DecoratedBarcodeView barcodeView, IQRScanCallback callback) {
        super(activity, barcodeView);
        mCallback = callback;
    }

    /**
     * Marks the last code as taken: scanning waits until {@link #decode()} is called again.
     */
    public void onResultShown() {
        mResultShown = true;
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        mResultShown = false;
        mCallback.onQRScanFinished(resultIntent(rawResult, null));
        if (!mResultShown) {
            super.decode();
        }
    }
}
