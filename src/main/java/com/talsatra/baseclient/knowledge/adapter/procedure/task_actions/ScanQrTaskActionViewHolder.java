/*
 * Caches the views of one QR-scan task row once at construction, after the parent constructor has
 * looked up the shared stub views.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.TextView;

import com.talsatra.baseclient.R;

public class ScanQrTaskActionViewHolder extends TaskActionContentStubViewHolder
{
    public View mResultsView;
    public View mDeleteActionValueButton;
    public View mContentLayout;
    public TextView mScanResult;
    public TextView mActionTime;

    public ScanQrTaskActionViewHolder(View itemView)
    {
        super(itemView);
        mResultsView = itemView.findViewById(R.id.scan_result);
        mDeleteActionValueButton = itemView.findViewById(R.id.delete_value);
        // mScanResult reads the id result, whereas mResultsView above takes the id scan_result, so
        // keep this pairing in mind when editing the layout.
        mScanResult = (TextView) itemView.findViewById(R.id.result);
        mContentLayout = itemView.findViewById(R.id.content_layout);
        mActionTime = (TextView) itemView.findViewById(R.id.action_time);
    }
}
