/*
 * Text entity with custom fields that adds no state of its own; its Parcel form is the base form,
 * and only text search is overridden.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.utils.HtmlUtils;

public class KnowledgeTextDb extends KnowledgeCustomFieldsEntityDB {
    public KnowledgeTextDb() {
    }

    protected KnowledgeTextDb(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String toString() {
        return "KnowledgeTextDb{" +
                '}' + " " + super.toString();
    }

    /**
     * Matches when the name contains the phrase ignoring case, as "pump" in "Water Pump", or when
     * HtmlUtils finds the phrase in the description; a null phrase never matches, and a null name
     * or description is skipped.
     */
    @Override
    public boolean searchText(String phrase) {
        if (phrase == null) {
            return false;
        }

        return (getName() != null && getName().toLowerCase().contains(phrase.toLowerCase())) ||
                getDescription() != null && HtmlUtils.INSTANCE.containsPhrase(getDescription(), phrase);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<KnowledgeTextDb> CREATOR = new Parcelable.Creator<KnowledgeTextDb>() {
        @Override
        public KnowledgeTextDb createFromParcel(Parcel in) {
            return new KnowledgeTextDb(in);
        }

        @Override
        public KnowledgeTextDb[] newArray(int size) {
            return new KnowledgeTextDb[size];
        }
    };
}
