package com.renvevex.libballyhooj.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *
 *         This is the base class that all entities inherit from. It has an identifier property
 *         named 'id'. The 'equals' and 'hashCode' methods are compared by the value of the 'id'
 *         property.
 *
 */
public abstract class AbstractIdentifiable<T extends Serializable> implements Identifiable<T>, Serializable {

    /**
     * Gson reads and writes the id under the JSON key "identifiable_id", not "id".
     */
    @SerializedName("identifiable_id")
    private T id;

    /**
     * Constructs an AbstractIdentifiable without an id.
     */
    protected AbstractIdentifiable() {
    }

    /**
     * @param id The identifier of this object
     */
    protected AbstractIdentifiable(final T id) {
        this.id = id;
    }

    @Override
    public T getId() {
        return id;
    }

    public void setId(final T id) {
        this.id = id;
    }

    @Override
    public boolean equals(final Object o) {

        //same instance is equal
        if (this == o) {
            return true;
        }

        //return false if not an identifiable or if identifier null
        if (!(o instanceof AbstractIdentifiable) || getId() == null) {
            return false;
        }

        final AbstractIdentifiable that = (AbstractIdentifiable) o;

        //compare ids
        if (!this.getId().equals(that.getId())) {
            return false;
        }

        // Ids must match and one class must be a supertype of the other, so a subclass and its
        // parent with the same id compare equal.
        final Class<?> thisClass = this.getClass();
        final Class<?> thatClass = that.getClass();

        //return if assignable
        return thisClass.isAssignableFrom(thatClass) || thatClass.isAssignableFrom(thisClass);
    }

    @Override
    public int hashCode() {
        final T id = getId();
        // A null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
