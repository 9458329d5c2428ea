package com.renvevex.libballyhooj.model;

/**
 *        This interface serves entities that have an username.
 */
public interface HasUsername {

	/**
	 * @return This entity's Username
	 */
	public String getUsername();
}
