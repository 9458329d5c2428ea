/*
 * Exposes an asset's address, coordinates and boxed id, and requires every implementer to be
 * Parcelable.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcelable;

public interface KnowledgeAssetValueProvider extends Parcelable {

    String getAddress();

    double getLatitude();

    double getLongitude();

    Integer getId();
}
