package com.renvevex.libballyhooj.model;

/**
 * @param <T> The type of object that is to unique identify an entity
 * 
 *
 *            This interface serves objects that need a unique ID. Its simply getId. As long as implementors
 *            return a unique id, the entity becomes unique identifiable.
 */
public interface Identifiable<T> {

	/**
	 * @return This entity's ID
	 */
	T getId();
}
