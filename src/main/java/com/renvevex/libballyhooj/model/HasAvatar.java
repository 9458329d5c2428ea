package com.renvevex.libballyhooj.model;

/**
 *        This interface serves entities that have an avatar.
 */
public interface HasAvatar {

	/**
	 * @return The bitmap URL corresponding to this entity's avatar
	 */
	String getAvatarUrl();
}
