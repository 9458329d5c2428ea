package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable;

import java.io.Serializable;
import java.util.Objects;

public class User extends AbstractNamedAvatarIdentifiable {
  @SerializedName("user_name")
  private String mUsername;

  @SerializedName("avatar")
  private Avatar mAvatar;

  /**
   * For serialization, don't use.
   */
  public User() { }

  public User(Serializable id, String full_name, String username, Avatar avatar) {
    // The full name becomes the name held by the superclass.
    super(id, full_name);
    this.mUsername = username;
    this.mAvatar = avatar;
  }

  /**
   * @return the user's username, so the ID that the user uses to log in
   */
  @Override
  public String getUsername() {
    return mUsername;
  }

  /**
   * @return the url for the user's profile picture
   */
  @Override
  public String getAvatarUrl() {
    // Needs an avatar. After the no-argument constructor, or with a null avatar, this throws
    // NullPointerException.
    return mAvatar.getUrl();
  }

  /**
   * @return the user's username, used in place of initials
   */
  @Override
  public String getUserInitials() {
    return getUsername();
  }

  /**
   *
   * @param obj some other object
   * @return true if obj is a User with the same Serializable representation, false otherwise
   */
  @Override
  public boolean equals(Object obj) {
    // Equality uses the id alone, so username and avatar are ignored. A subclass instance with the
    // same id also counts as equal.
    return obj instanceof User && Objects.equals(getId(), ((User) obj).getId());
  }

  @Override
  public String getAvatarColor() {
    // No avatar color is defined for users.
    return null;
  }
  
}
