/*
 * Integer codes for offline download progress: not started is 0, in progress is 1 and complete is
 * 2.
 */
package com.talsatra.common.knowledge.offline.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface OfflineDownloadStatus {
	int NOT_STARTED = 0;
	int IN_PROGRESS = 1;
	int COMPLETE = 2;
}
