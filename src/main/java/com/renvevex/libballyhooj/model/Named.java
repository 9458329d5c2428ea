package com.renvevex.libballyhooj.model;

/**
 *        This interface serves entities that are named or have a name.
 */
public interface Named {

	/**
	 * @return This entity's name
	 */
	String getName();
}
