/*
 * A named workspace with an Integer id and the int id of its enterprise.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;

public class Workspace extends AbstractNamedIdentifiable<Integer> implements Comparable<Workspace> {
  private final int enterpriseId;

  public Workspace(int id, String name, int enterpriseId) {
    super(id, name);
    this.enterpriseId = enterpriseId;
  }

  public int getEnterpriseId() {
    return this.enterpriseId;
  }

  /**
   * Compares Workspace name, case insensitive
   * @param other
   * @return comparison
   */
  @Override
  public int compareTo(Workspace other) {
    // Orders workspaces by name, ignoring case, so "alpha" sorts before "Beta". Ids play no part,
    // so two workspaces with the same name compare as 0. A null name on either side throws
    // NullPointerException.
    return this.getName().compareToIgnoreCase(other.getName());
  }

  @Override
  public String toString() {
    return super.toString() + "\n" + String.format("name: %s\nid: %s\nid: %s", getName(),
        getId(), getEnterpriseId());
  }
}
