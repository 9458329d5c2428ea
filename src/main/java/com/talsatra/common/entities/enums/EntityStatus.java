/*
 * Lists the lifecycle states an entity status field can hold.
 */
package com.talsatra.common.entities.enums;

public enum EntityStatus {
    PUBLISHED, DRAFT, DELETED
}
