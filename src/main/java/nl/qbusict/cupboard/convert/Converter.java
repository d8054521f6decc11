package nl.qbusict.cupboard.convert;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

/**
 * Maps one entity type to one table: its columns, its id access, and its conversion to and from a
 * row.
 */
public interface Converter<T> {

    /**
     * Gets the SQL table name.
     */
    public String getTable();

    /**
     * Gets the list of columns
     */
    public List<Column> getColumns();

    /**
     * Extract the ID column from the entity
     * @param entity an instance of the entity which ID is needed.
     * @return the ID property for the given entity
     */
    public Long getId(T entity);

    /**
     * Sets the ID column from the entity
     */
    public void setId(Long id, T entity);

    /**
     * Turn the database row into the entity
     */
    public T fromCursor(Cursor cursor);

    /**
     * Add the entity fields to the content values.
     * @param contentValues the content values to fill.
     */
    public void toValues(T entity, ContentValues contentValues);

    /**
     * Storage classes a column can have.
     */
    public enum ColumnType {
        TEXT, INTEGER, REAL, BLOB;
    }

    public class Column {
        public final String name;

        public final ColumnType type;

        public Column(String name, ColumnType type) {
            this.name = name;
            this.type = type;
        }

        /**
         * The hash comes from the name only, which stays consistent with equals, since equals also
         * checks the type.
         */
        @Override
        public int hashCode() {
            return name.hashCode() * 37;
        }

        /**
         * A Column also equals a plain String holding the same name, so a column can be matched by
         * name alone.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Column) {
                Column c = (Column) o;
                return c.name.equals(name) && c.type == type;
            } else if (o instanceof String) {
                return name.equals(o);
            }

            return super.equals(o);
        }
    }
}
