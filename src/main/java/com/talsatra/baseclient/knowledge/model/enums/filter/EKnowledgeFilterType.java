/*
 * Filter options for knowledge lists, each pairing the type string sent in filter requests with a
 * label resolved from resources. createFromKnowledgeFilterType maps a type string back to its
 * constant. isTheSameFilterGroup tells whether two filters share a group: offline, favorite,
 * private, or the media and procedure entity types. SNIPPET is in no group, so it returns false
 * for SNIPPET even when compared with itself.
 */
package com.talsatra.baseclient.knowledge.model.enums.filter;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.talsatra.baseclient.R;
import com.talsatra.common.BaseTalsaTraApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum EKnowledgeFilterType {

    /**
     * OFFLINE and FAVORITE take their strings from KnowledgeFilterType, so FAVORITE's type is
     * "FAVORITES"; the other constants use literal strings.
     */
    OFFLINE(KnowledgeFilterType.OFFLINE, R.string.knowledge_offline),
    PRIVATE("PRIVATE", R.string.knowledge_private),
    FAVORITE(KnowledgeFilterType.FAVORITE, R.string.knowledge_favorite),
    SNIPPET("SNIPPET", R.string.knowledge_snippet),
    VIDEO("VIDEO", R.string.knowledge_video),
    AUDIO("AUDIO", R.string.knowledge_audios),
    IMAGE("IMAGE", R.string.knowledge_images),
    DOCUMENT("DOCUMENT", R.string.knowledge_docs),
    PROCEDURE("PROCEDURE", R.string.knowledge_procedures);

    /**
     * Groups checked by isTheSameFilterGroup; two filters match only if one list holds both of
     * them.
     */
    private static final List<EKnowledgeFilterType> GROUP_OFFLINE = Collections.singletonList(EKnowledgeFilterType.OFFLINE);
    private static final List<EKnowledgeFilterType> GROUP_FAVORABLE = Collections.singletonList(EKnowledgeFilterType.FAVORITE);
    private static final List<EKnowledgeFilterType> GROUP_PRIVATE = Collections.singletonList(EKnowledgeFilterType.PRIVATE);
    private static final List<EKnowledgeFilterType> GROUP_ENTITY_TYPE = Arrays.asList(VIDEO, DOCUMENT, IMAGE, AUDIO, PROCEDURE);

    private final String mType;
    private final String mDisplayName;

    /**
     * The label is read once, when the enum class first loads, so the application context must
     * exist by then, and a later locale change does not alter it.
     */
    EKnowledgeFilterType(String type, @StringRes int displayNameResId) {
        mType = type;
        mDisplayName = BaseTalsaTraApplication.getContext().getString(displayNameResId);
    }

    /**
     * Linear search by type string. A null or unknown string yields null: "FAVORITES" gives
     * FAVORITE, but "FAVORITE" gives null.
     */
    @Nullable
    public static EKnowledgeFilterType createFromKnowledgeFilterType(String filterType) {
        for (EKnowledgeFilterType knowledgeFilterType :
                EKnowledgeFilterType.values()) {
            if (knowledgeFilterType.getType().equals(filterType))
                return knowledgeFilterType;
        }

        return null;
    }

    public static List<EKnowledgeFilterType> getEntityTypeFilterGroup() {
        return GROUP_ENTITY_TYPE;
    }

    @SuppressWarnings("unchecked")
    public boolean isTheSameFilterGroup(EKnowledgeFilterType knowledgeFilterType) {
        // Both filters go into one list so that containsAll demands both from a single group.
        // VIDEO with AUDIO gives true via GROUP_ENTITY_TYPE; VIDEO with OFFLINE gives false; a
        // null argument gives false, since no group holds null.
        List<EKnowledgeFilterType> thisAndOtherFilterType = (List) Arrays.asList(knowledgeFilterType, this);

        return
                GROUP_OFFLINE.containsAll(thisAndOtherFilterType) ||
                        GROUP_FAVORABLE.containsAll(thisAndOtherFilterType) ||
                        GROUP_PRIVATE.containsAll(thisAndOtherFilterType) ||
                        GROUP_ENTITY_TYPE.containsAll(thisAndOtherFilterType);
    }

    /**
     * String conversion, such as in a list display, shows the localized label rather than the
     * constant name.
     */
    @Override
    public String toString() {
        return mDisplayName;
    }

    public String getType() {
        return mType;
    }
}
