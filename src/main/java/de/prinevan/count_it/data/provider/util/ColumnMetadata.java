package de.prinevan.count_it.data.provider.util;

/**
 * Describes a column of a cursor.
 */
public interface ColumnMetadata {

  /**
   * @return The column's index.
   */
  int getIndex();

  /**
   * @return The column's name.
   */
  String getName();

  /**
   * @return The column's type.
   */
  String getType();
}
