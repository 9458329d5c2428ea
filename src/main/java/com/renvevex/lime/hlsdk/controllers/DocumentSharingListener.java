/*
 * Callback that receives the Uri of a document to prepare for sharing.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.net.Uri;

public interface DocumentSharingListener {
    void prepareDocumentForSharing(Uri uri);
}
