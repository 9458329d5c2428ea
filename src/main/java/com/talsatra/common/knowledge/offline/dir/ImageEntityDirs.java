/*
 * Folder names for image-related subfolders. Three of them are deprecated, which leaves
 * ANNOTATION_ICONS as the only current one.
 */
package com.talsatra.common.knowledge.offline.dir;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ImageEntityDirs {
	String ANNOTATION_ICONS = "annotation_icons";
	@Deprecated
	String AR = "AR";
	@Deprecated
	String HQ = "HQ";
	@Deprecated
	String DIAGRAM = "diagram";
}
