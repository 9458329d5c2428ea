/*
 * Folder names for document sub types, appended below the document folder by
 * EntityTypeToSubPathConverter.
 */
package com.talsatra.common.knowledge.offline.dir;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DocumentEntityDirs {
	String POWER_POINT = "power_point";
	String PDF = "pdf";
	String TEXT = "text";
	String WORD = "word";
	String EXCEL = "excel";
	String OTHER = "other";
}
