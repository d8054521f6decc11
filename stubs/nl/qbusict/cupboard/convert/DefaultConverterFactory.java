// Stand-in for the old Cupboard API (which Maven Central does not serve), written for this project.
package nl.qbusict.cupboard.convert;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds reflective converters: every non-static, non-transient field of the entity class and its
 * superclasses becomes a column, named by its @Column annotation (when annotations are used and
 * present) or else by the field name. The column "_id" holds the entity id.
 */
public class DefaultConverterFactory implements ConverterFactory {
    private final boolean mUseAnnotations;

    public DefaultConverterFactory(boolean useAnnotations) {
        this.mUseAnnotations = useAnnotations;
    }

    @Override
    public <T> Converter<T> newConverter(Class<T> entityClass,
                                         Map<Class<?>, ConverterHolder<?>> entities) {
        return new FieldConverter<T>(entityClass, mUseAnnotations);
    }

    /** The Java value kinds a field may have. */
    private enum Kind { LONG, INT, DOUBLE, BOOLEAN, STRING, DATE, ENUM }

    private static final class Property {
        final Field field;
        final String column;
        final Kind kind;

        Property(Field field, String column, Kind kind) {
            this.field = field;
            this.column = column;
            this.kind = kind;
        }
    }

    private static final class FieldConverter<T> implements Converter<T> {
        private static final String ID_COLUMN = "_id";

        private final Class<T> mType;
        private final List<Property> mProperties;
        private final List<Converter.Column> mColumns;
        private final Property mId;

        FieldConverter(Class<T> type, boolean useAnnotations) {
            this.mType = type;
            // Superclass fields first; a subclass field with the same column name replaces it.
            List<Class<?>> chain = new ArrayList<Class<?>>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            Map<String, Property> byColumn = new LinkedHashMap<String, Property>();
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                        continue;
                    }
                    String name = f.getName();
                    if (useAnnotations) {
                        // fully qualified: inside a Converter, "Column" means Converter.Column
                        nl.qbusict.cupboard.annotation.Column annotation =
                                f.getAnnotation(nl.qbusict.cupboard.annotation.Column.class);
                        if (annotation != null) {
                            name = annotation.value();
                        }
                    }
                    f.setAccessible(true);
                    byColumn.remove(name);
                    byColumn.put(name, new Property(f, name, kindOf(f)));
                }
            }
            List<Property> props = new ArrayList<Property>(byColumn.values());
            List<Converter.Column> columns = new ArrayList<Converter.Column>();
            for (Property p : props) {
                columns.add(new Converter.Column(p.column, columnType(p.kind)));
            }
            this.mProperties = Collections.unmodifiableList(props);
            this.mColumns = Collections.unmodifiableList(columns);
            this.mId = byColumn.get(ID_COLUMN);
        }

        private static Kind kindOf(Field f) {
            Class<?> t = f.getType();
            if (t == Long.class || t == long.class) return Kind.LONG;
            if (t == Integer.class || t == int.class) return Kind.INT;
            if (t == Double.class || t == double.class) return Kind.DOUBLE;
            if (t == Boolean.class || t == boolean.class) return Kind.BOOLEAN;
            if (t == String.class) return Kind.STRING;
            if (Date.class.isAssignableFrom(t)) return Kind.DATE;
            if (t.isEnum()) return Kind.ENUM;
            // Fields of type float, short, byte or byte[] throw here, while Cupboard also stores
            // those types as columns.
            throw new IllegalArgumentException("Field " + f.getDeclaringClass().getName() + "."
                    + f.getName() + " has unsupported type " + t.getName());
        }

        private static Converter.ColumnType columnType(Kind kind) {
            switch (kind) {
                case DOUBLE:
                    return Converter.ColumnType.REAL;
                case STRING:
                case ENUM:
                    return Converter.ColumnType.TEXT;
                default:
                    return Converter.ColumnType.INTEGER;
            }
        }

        @Override
        public String getTable() {
            return mType.getSimpleName();
        }

        @Override
        public List<Converter.Column> getColumns() {
            return mColumns;
        }

        @Override
        public Long getId(T entity) {
            if (mId == null) {
                return null;
            }
            Object value = read(mId, entity);
            return value == null ? null : ((Number) value).longValue();
        }

        @Override
        public void setId(Long id, T entity) {
            if (mId == null) {
                return;
            }
            Object value = id;
            if (id != null && mId.kind == Kind.INT) {
                value = id.intValue();
            }
            write(mId, entity, value);
        }

        @Override
        public T fromCursor(Cursor cursor) {
            T entity = newInstance();
            for (Property p : mProperties) {
                int index = cursor.getColumnIndex(p.column);
                if (index < 0) {
                    continue; // column not in this projection / view
                }
                Object value = null;
                if (!cursor.isNull(index)) {
                    switch (p.kind) {
                        case LONG:
                            value = cursor.getLong(index);
                            break;
                        case INT:
                            value = cursor.getInt(index);
                            break;
                        case DOUBLE:
                            value = cursor.getDouble(index);
                            break;
                        case BOOLEAN:
                            value = cursor.getInt(index) != 0;
                            break;
                        case STRING:
                            value = cursor.getString(index);
                            break;
                        case DATE:
                            value = new Date(cursor.getLong(index));
                            break;
                        case ENUM:
                            value = enumValue(p.field.getType(), cursor.getString(index));
                            break;
                    }
                }
                write(p, entity, value);
            }
            return entity;
        }

        @Override
        public void toValues(T entity, ContentValues values) {
            for (Property p : mProperties) {
                Object value = read(p, entity);
                if (value == null) {
                    if (p != mId) {
                        values.putNull(p.column);
                    } // a null id is left out so that the database assigns one
                    continue;
                }
                switch (p.kind) {
                    case LONG:
                        values.put(p.column, (Long) value);
                        break;
                    case INT:
                        values.put(p.column, (Integer) value);
                        break;
                    case DOUBLE:
                        values.put(p.column, (Double) value);
                        break;
                    case BOOLEAN:
                        values.put(p.column, ((Boolean) value) ? 1 : 0);
                        break;
                    case STRING:
                        values.put(p.column, (String) value);
                        break;
                    case DATE:
                        values.put(p.column, ((Date) value).getTime());
                        break;
                    case ENUM:
                        values.put(p.column, ((Enum<?>) value).name());
                        break;
                }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object enumValue(Class<?> enumType, String name) {
            return Enum.valueOf((Class) enumType, name);
        }

        private T newInstance() {
            try {
                Constructor<T> constructor = mType.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + mType.getName()
                        + "; it needs a no-argument constructor", e);
            }
        }

        private static Object read(Property p, Object entity) {
            try {
                return p.field.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sets a field; a null value is skipped for primitive fields, which keep their default. */
        private static void write(Property p, Object entity, Object value) {
            if (value == null && p.field.getType().isPrimitive()) {
                return;
            }
            try {
                p.field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
