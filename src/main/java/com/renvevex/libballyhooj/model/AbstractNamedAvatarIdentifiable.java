package com.renvevex.libballyhooj.model;

import java.io.Serializable;

/**
 * Fixes the id type to Serializable for all subclasses.
 */
public abstract class AbstractNamedAvatarIdentifiable extends AbstractNamedIdentifiable<Serializable> implements HasUsername, HasAvatar, HasAvatarColor, HasUserInitials {

	/**
	 * Constructs an entity without an identifier and name
	 */
	protected AbstractNamedAvatarIdentifiable() {
		super();
	}

	/**
	 * @param id   The identifier of this entity
	 * @param name The name of this entity
	 */
	protected AbstractNamedAvatarIdentifiable(final Serializable id, final String name) {
		super(id, name);
	}
}
