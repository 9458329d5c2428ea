package com.renvevex.libballyhooj.gss.models;

import java.util.Objects;

/**
 * Base of the shared session objects (telestrations, resources): an id and the id of the
 * participant that owns it. Two of them are equal when both id and owner match.
 */
public class Ownable {
    private String id;
    private String owner;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Ownable that = (Ownable) o;
        return Objects.equals(id, that.id) && Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, owner);
    }
}
