/*
 * Carries one projected folder row: the item id, the delta time and the snippet delta time, set
 * once by the constructor into public mutable fields.
 */
package com.talsatra.common.persistence.knowledge.tables.entities;

public class FolderDeltasProjectionEntity {
    public int itemId;
    public long deltaTime;
    public long deltaTimeForSnippets;

    public FolderDeltasProjectionEntity(int itemId, long deltaTime, long deltaTimeForSnippets)
    {
        this.itemId = itemId;
        this.deltaTime = deltaTime;
        this.deltaTimeForSnippets = deltaTimeForSnippets;
    }
}
