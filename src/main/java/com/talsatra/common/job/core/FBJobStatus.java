/*
 * Source-retained string constants naming the three job states: started, in progress and ended.
 */
package com.talsatra.common.job.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FBJobStatus {
    String ENDED = "ended";
    String STARTED = "started";
    String IN_PROGRESS = "in_progress";
}
