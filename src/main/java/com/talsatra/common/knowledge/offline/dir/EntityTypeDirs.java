/*
 * Folder names for knowledge entity types. EntityTypeToSubPathConverter uses every name except
 * THUMBNAIL.
 */
package com.talsatra.common.knowledge.offline.dir;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface EntityTypeDirs {
	String AUDIO = "audio";
	String IMAGE = "image";
	String VIDEO = "video";
	String DOCUMENT = "document";
	String THUMBNAIL = "thumbnail";
}
