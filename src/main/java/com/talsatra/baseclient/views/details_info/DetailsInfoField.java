/*
 * Read-only title and value pair for a details list, tagged with a type string; the two-argument
 * constructor defaults the type to REGULAR.
 */
package com.talsatra.baseclient.views.details_info;

public class DetailsInfoField {
    /**
     * The annotation limits values to the DetailsInfoFieldType constants at lint time only; any
     * string still compiles and is stored unchecked.
     */
    @DetailsInfoFieldType
    private String mType;
    private String mTitle;
    private String mValue;

    public DetailsInfoField(String title, String value) {
        this(DetailsInfoFieldType.REGULAR, title, value);
    }

    public DetailsInfoField(@DetailsInfoFieldType String type, String title, String value) {
        mType = type;
        mTitle = title;
        mValue = value;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Debug text with each field in single quotes; null fields print as null.
     */
    @Override
    public String toString() {
        return "DetailsInfoField{" +
                "mType='" + mType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mValue='" + mValue + '\'' +
                '}';
    }
}
