/*
 * onCreateView inflates the scanner layout and casts the host activity to IQRScanCallback. It then
 * builds an FBCaptureManager over the barcode view with that callback, configures it from the
 * capture-intent argument and the saved state, and starts decoding. The host learns of each code
 * through the callback and calls setReadResult to show it. Approve goes back to the host;
 * scan-again hides the result and decodes again. getCapture and getBarcodeScannerView let the host
 * reach the manager and the view.
 */
package com.talsatra.baseclient.activities.main_activity.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.utils.qr.FBCaptureManager;

/**
 * Scans a QR code with the camera. The hosting activity (an {@link FBCaptureManager.IQRScanCallback})
 * hears of each code and shows it here with {@link #setReadResult(String)}; the user then approves
 * it or scans again.
 */
public class QRScannerFragment extends Fragment {
    private static final String ARG_TICKET_ID = "ARG_TICKET_ID";
    private static final String ARG_CAPTURE_INTENT = "ARG_CAPTURE_INTENT";

    private FBCaptureManager mCapture;
    private DecoratedBarcodeView mBarcodeScannerView;
    private View mResultContainer;
    private TextView mResultTv;

    public static Fragment newInstance(int ticketId, Intent captureIntent) {
        QRScannerFragment fragment = new QRScannerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TICKET_ID, ticketId);
        args.putParcelable(ARG_CAPTURE_INTENT, captureIntent);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qr_scanner, container, false);
        mBarcodeScannerView = rootView.findViewById(R.id.barcode_scanner);
        mResultContainer = rootView.findViewById(R.id.qr_scan_result_container);
        mResultTv = rootView.findViewById(R.id.qr_scan_result);

        // The host must implement IQRScanCallback; otherwise this cast throws ClassCastException
        // when the view is created.
        FBCaptureManager.IQRScanCallback callback = (FBCaptureManager.IQRScanCallback) requireActivity();
        rootView.findViewById(R.id.qr_scan_approve).setOnClickListener(v -> callback.onQRScanApproved());
        // The lambda reads mCapture at click time; it is set a few lines below, before the view
        // can receive any click.
        rootView.findViewById(R.id.qr_scan_again).setOnClickListener(v -> {
            mResultContainer.setVisibility(View.GONE);
            mCapture.decode();
        });

        mCapture = new FBCaptureManager(requireActivity(), mBarcodeScannerView, callback);
        Intent captureIntent = getArguments() != null ? getArguments().getParcelable(ARG_CAPTURE_INTENT) : null;
        // With no arguments or no stored intent, an empty Intent is used, so the manager is still
        // configured.
        mCapture.initializeFromIntent(captureIntent != null ? captureIntent : new Intent(), savedInstanceState);
        mCapture.decode();
        return rootView;
    }

    public FBCaptureManager getCapture() {
        return mCapture;
    }

    public DecoratedBarcodeView getBarcodeScannerView() {
        return mBarcodeScannerView;
    }

    /**
     * Shows the code read and holds scanning until the user approves it or scans again.
     */
    public void setReadResult(String result) {
        // mCapture and the result views exist only after onCreateView, so this must not be called
        // before the view is created.
        mCapture.onResultShown();
        mResultTv.setText(result);
        mResultContainer.setVisibility(View.VISIBLE);
    }
}
