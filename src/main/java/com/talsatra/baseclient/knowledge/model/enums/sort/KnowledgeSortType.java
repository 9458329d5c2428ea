/*
 * String constants naming the sort orders a request can carry. With source retention, @StringDef
 * lets lint flag other strings where the annotation is used and leaves nothing at run time.
 */
package com.talsatra.baseclient.knowledge.model.enums.sort;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({KnowledgeSortType.NAME, KnowledgeSortType.VIEWS, KnowledgeSortType.UPDATED, KnowledgeSortType.LIKE, KnowledgeSortType.FAVORITE, KnowledgeSortType.ORDER_IDX})
@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeSortType {
    String NAME = "NAME";
    String VIEWS = "VIEWS";
    String UPDATED = "UPDATED";
    String LIKE = "LIKE";
    String FAVORITE = "FAVORITE";
    String ORDER_IDX = "ORDER_IDX";
}
