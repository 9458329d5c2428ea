/*
 * Five undo/redo action kinds, with single and mass forms for insert and delete.
 */
package com.talsatra.baseclient.enums;

public enum UndoRedoActions {
    MassInsert,
    Insert,
    MassDelete,
    Delete,
    ShapeChange
}
