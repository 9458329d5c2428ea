/*
 * Models a call target on top of Callable. The constructor fixes the type to ON_CALL_GROUP, the
 * license to EXPERT and the flag to true. It stores the description in the inherited extended-info
 * slot, which getDescription reads back, and it keeps its own enterprise id. Equality and hashing
 * add that id to whatever the superclass compares.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.Callable;

import java.io.Serializable;
import java.util.Objects;

public class Group extends Callable<Serializable> {
  @SerializedName("enterprise_id")
  private final Serializable enterpriseId;

  public Group(
      Serializable id,
      Serializable enterpriseId,
      String name,
      Avatar avatar,
      boolean isActive,
      String description,
      boolean isEnabled) {
    super(id, name, avatar, isActive, CallableType.ON_CALL_GROUP, true, LicenseType.EXPERT, isEnabled);
    setExtendedInfo1(description);
    this.enterpriseId = enterpriseId;
  }

  public String getDescription() {
    return getExtendedInfo1();
  }

  public Serializable getEnterpriseId() {
    return enterpriseId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    // Two Groups match only if the superclass check passes and the enterprise ids are equal;
    // Objects.equals treats two null ids as equal.
    Group Group = (Group) o;
    return Objects.equals(enterpriseId, Group.enterpriseId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), enterpriseId);
  }
}
