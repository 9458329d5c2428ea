package com.renvevex.libballyhooj.model;

/**
 *        This interface serves entities that have a email.
 */
public interface HasEmail {

	/**
	 * @return This entity's email
	 */
	public String getEmail();
}
