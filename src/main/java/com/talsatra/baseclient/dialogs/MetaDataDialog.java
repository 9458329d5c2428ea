/*
 * A Dialog that can carry one arbitrary object, set and read by callers, alongside its UI.
 */
package com.talsatra.baseclient.dialogs;

import android.app.Dialog;
import android.content.Context;

public class MetaDataDialog extends Dialog {

    private Object mMetaData;

    public MetaDataDialog(Context context) {
        super(context);
    }

    public Object getMetaData() {
        return mMetaData;
    }

    public void setMetaData(Object metaData) {
        mMetaData = metaData;
    }
}
