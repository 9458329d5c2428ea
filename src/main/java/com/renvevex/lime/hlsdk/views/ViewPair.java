/*
 * Holds the resource ids that describe one displayable item: its view, drawable, content
 * description and tint, optional label, header and footer, label strings and a notification count.
 * The nested Builder collects the values through chained setters, and build() passes all of them
 * to the public constructor. Label, header and footer use -1 for "absent", which the has methods
 * test with >= 0.
 */
package com.renvevex.lime.hlsdk.views;

public class ViewPair {

  /*
   * Static Class - Builder
   */

  public static class Builder {

    Integer viewId;
    Integer drawableResourceId;
    Integer contentDescriptionId;
    /**
     * The default is an attribute id rather than a color resource; isAccentColor checks for this
     * exact value.
     */
    Integer tintColorResourceId = android.R.attr.colorAccent;
    /**
     * -1 marks "no label"; any value of 0 or above counts as present for hasLabel, and the same
     * holds for header and footer.
     */
    int labelId = -1;
    int headerId = -1;
    int footerId = -1;
    int notificationQuantity = 0;
    String[] stringArray;

    public Builder setViewId(Integer viewId) {
      this.viewId = viewId;
      return this;
    }

    public Builder setDrawableResourceId(Integer drawableResourceId) {
      this.drawableResourceId = drawableResourceId;
      return this;
    }

    public Builder setContentDescriptionId(Integer contentDescriptionId) {
      this.contentDescriptionId = contentDescriptionId;
      return this;
    }

    public Builder setTintColorResourceId(Integer tintColorResourceId) {
      this.tintColorResourceId = tintColorResourceId;
      return this;
    }

    public Builder setLabelId(int labelId) {
      this.labelId = labelId;
      return this;
    }

    /**
     * Stores the extra strings with the label id; calling the single-argument overload later
     * changes only the id and keeps these strings.
     */
    public Builder setLabelId(int labelId, String... stringArray) {

      this.labelId = labelId;
      this.stringArray = stringArray;
      return this;
    }

    public Builder setHeaderId(int headerId) {
      this.headerId = headerId;
      return this;
    }

    public Builder setFooterId(int footerId) {
      this.footerId = footerId;
      return this;
    }

    public Builder setNotificationQuantity(int notificationQuantity){
      this.notificationQuantity = notificationQuantity;
      return this;
    }

    public ViewPair build() {
      // Integer fields never set stay null and pass through unchanged; only the string array is
      // normalized, in the constructor.
      return new ViewPair(this.viewId, this.drawableResourceId, this.contentDescriptionId, this.tintColorResourceId, this.labelId, this.headerId, this.footerId, this.stringArray, this.notificationQuantity);
    }
  }

  /*
   * Member Variables
   */

  private final Integer viewId;
  private final Integer drawableResourceId;
  private final Integer contentDescriptionId;
  private final Integer tintColorResourceId;
  private final int labelId;
  private final int headerId;
  private final int footerId;
  private final String[] stringArray;
  private final int notificationQuantity;

  /*
   * Constructor
   */

  public ViewPair(Integer viewId, Integer drawableResourceId, Integer contentDescriptionId, Integer tintColorResourceId, int labelId, int headerId, int footerId, String[] stringArray, int notificationQuantity) {

    this.viewId = viewId;
    this.drawableResourceId = drawableResourceId;
    this.contentDescriptionId = contentDescriptionId;
    this.tintColorResourceId = tintColorResourceId;
    this.labelId = labelId;
    this.headerId = headerId;
    this.footerId = footerId;
    // A null array becomes an empty one, so getStringArray never returns null.
    this.stringArray = stringArray != null ? stringArray : new String[0];
    this.notificationQuantity = notificationQuantity;
  }

  /*
   * Getters
   */

  public String[] getStringArray() {
    return stringArray;
  }

  public int getViewId() {
    // Auto-unboxes, so the view id must have been set; a null Integer throws NullPointerException
    // here, and the drawable, description and tint getters behave the same way.
    return viewId;
  }

  public int getDrawableResourceId() {
    return drawableResourceId;
  }

  public int getContentDescriptionId() {
    return contentDescriptionId;
  }

  public int getTintColorResourceId() {
    return tintColorResourceId;
  }

  public boolean isAccentColor() {
    // The constant is an int, so the Integer is unboxed and compared by value, not by reference.
    return tintColorResourceId == android.R.attr.colorAccent;
  }

  public int getLabelId() {
    return labelId;
  }

  public boolean hasLabel() {
    return labelId >= 0;
  }

  public int getHeaderId() {
    return headerId;
  }

  public boolean hasHeader() {
    return headerId >= 0;
  }

  public int getFooterId() {
    return footerId;
  }

  public boolean hasFooter() {
    return footerId >= 0;
  }

  public int getNotificationQuantity(){return notificationQuantity;}
}
