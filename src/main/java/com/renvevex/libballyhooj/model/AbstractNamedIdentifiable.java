package com.renvevex.libballyhooj.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An identifiable entity that also carries a name. Equality stays that of
 * {@link AbstractIdentifiable}: by id only.
 */
public abstract class AbstractNamedIdentifiable<T extends Serializable> extends AbstractIdentifiable<T> implements Named {

    /**
     * Kept under its own JSON key, as the id is, so a subclass may hold a "name" field of its own.
     */
    @SerializedName("identifiable_name")
    private String name;

    /**
     * Constructs an entity without an identifier and name
     */
    protected AbstractNamedIdentifiable() {
    }

    /**
     * @param id   The identifier of this entity
     * @param name The name of this entity
     */
    protected AbstractNamedIdentifiable(final T id, final String name) {
        super(id);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
