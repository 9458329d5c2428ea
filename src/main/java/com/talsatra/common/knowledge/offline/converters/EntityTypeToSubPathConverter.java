/*
 * Turns a knowledge entity's type, and for documents its sub type, into a relative directory path
 * that starts with "Knowledge" and ends with a separator. For example, with "/" as the separator,
 * a DOCUMENT entity whose sub type is PDF gives "Knowledge/document/pdf/".
 */
package com.talsatra.common.knowledge.offline.converters;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.knowledge.offline.dir.DocumentEntityDirs;
import com.talsatra.common.knowledge.offline.dir.EntityTypeDirs;

import java.io.File;

public class EntityTypeToSubPathConverter {

	private static final String TAG = EntityTypeToSubPathConverter.class.getSimpleName();

	private EntityTypeToSubPathConverter() {
	}

	public static String convert(KnowledgeBaseEntityDB entityDB) {
		String entityType = entityDB.getType();
		if (entityType == null) {
			// A null type gives a null path, not the bare "Knowledge" folder.
			return null;
		}
		StringBuilder path = new StringBuilder("Knowledge");
		path.append(File.separator);
		// A type not listed adds no folder, so the result is "Knowledge" followed by two
		// separators.
		switch (entityType) {
			case "IMAGE":
				path.append(EntityTypeDirs.IMAGE);
				break;
			case "DOCUMENT":
				path.append(EntityTypeDirs.DOCUMENT);
				// A sub folder is added only for KnowledgeDocumentEntityDB with a non-null sub
				// type. An unlisted sub type still adds its separator, so the result is
				// "Knowledge/document//".
				if (entityDB instanceof KnowledgeDocumentEntityDB) {
					String subType = ((KnowledgeDocumentEntityDB) entityDB).getSubType();
					if (subType != null) {
						path.append(File.separator);
						switch (subType) {
							case "POWER_POINT":
								path.append(DocumentEntityDirs.POWER_POINT);
								break;
							case "PDF":
								path.append(DocumentEntityDirs.PDF);
								break;
							case "TEXT":
								path.append(DocumentEntityDirs.TEXT);
								break;
							case "WORD":
								path.append(DocumentEntityDirs.WORD);
								break;
							case "EXCEL":
								path.append(DocumentEntityDirs.EXCEL);
								break;
							case "OTHER":
								path.append(DocumentEntityDirs.OTHER);
								break;
						}
					}
				}
				break;
			case "AUDIO":
				path.append(EntityTypeDirs.AUDIO);
				break;
			case "VIDEO":
				path.append(EntityTypeDirs.VIDEO);
				break;
		}
		path.append(File.separator);
		return path.toString();
	}
}
