/*
 * Lets code read a column by its projection index and refer to it by its SQL name and type.
 */
package com.vallavio.provider.util;

/**
 * A table column: its position in the table's PROJECTION, its SQL name and its declared type.
 */
public interface ColumnMetadata {
    int getIndex();

    String getName();

    String getType();
}
