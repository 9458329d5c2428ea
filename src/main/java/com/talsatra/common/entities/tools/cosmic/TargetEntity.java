/*
 * Common view of a named entity identified by an identifier type and value, as CosmicTrigger
 * provides.
 */
package com.talsatra.common.entities.tools.cosmic;

import com.talsatra.common.entities.enums.IdentifierType;

public interface TargetEntity {

    String getName();

    IdentifierType getIdentifierType();

    String getIdentifierValue();

}
