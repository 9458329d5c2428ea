/*
 * Source-only string constants for the offline and favorite filters; the @StringDef lets lint
 * check that an annotated String holds one of them.
 */
package com.talsatra.baseclient.knowledge.model.enums.filter;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({KnowledgeFilterType.OFFLINE, KnowledgeFilterType.FAVORITE})
@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeFilterType {
    String OFFLINE = "OFFLINE";
    String FAVORITE = "FAVORITES";
}
