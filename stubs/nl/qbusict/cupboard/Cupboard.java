// Stand-in for the old Cupboard API (which Maven Central does not serve), written for this project.
package nl.qbusict.cupboard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import nl.qbusict.cupboard.convert.Converter;
import nl.qbusict.cupboard.convert.ConverterFactory;
import nl.qbusict.cupboard.convert.ConverterHolder;

/**
 * Maps registered entity classes to and from ContentValues and cursor rows, and reads and writes
 * them through a ContentResolver. Every entity class must be registered before use.
 */
public class Cupboard {
    private final ConverterFactory mFactory;
    private final ConcurrentMap<Class<?>, ConverterHolder<?>> mEntities =
            new ConcurrentHashMap<Class<?>, ConverterHolder<?>>();

    public Cupboard(ConverterFactory factory) {
        this.mFactory = factory;
    }

    /** Registers an entity class; registering it again keeps the existing converter. */
    public <T> void register(Class<T> entityClass) {
        if (!mEntities.containsKey(entityClass)) {
            mEntities.putIfAbsent(entityClass,
                    new ConverterHolder<T>(entityClass, mFactory, mEntities));
        }
    }

    @SuppressWarnings("unchecked")
    <T> Converter<T> converter(Class<T> entityClass) {
        ConverterHolder<T> holder = (ConverterHolder<T>) mEntities.get(entityClass);
        if (holder == null) {
            throw new IllegalArgumentException("Entity class " + entityClass.getName()
                    + " is not registered with this Cupboard; call register("
                    + entityClass.getSimpleName() + ".class) first");
        }
        return holder.get();
    }

    @SuppressWarnings("unchecked")
    private <T> Converter<T> converterFor(T entity) {
        return converter((Class<T>) entity.getClass());
    }

    public ProviderCompartment withContext(Context context) {
        return new ProviderCompartment(context.getContentResolver());
    }

    public CursorCompartment withCursor(Cursor cursor) {
        return new CursorCompartment(cursor);
    }

    public <T> EntityCompartment<T> withEntity(Class<T> entityClass) {
        return new EntityCompartment<T>(converter(entityClass));
    }

    /** Entity access through a ContentResolver. */
    public class ProviderCompartment {
        private final ContentResolver mResolver;

        ProviderCompartment(ContentResolver resolver) {
            this.mResolver = resolver;
        }

        /** The first row of a query on uri, or null when there is none. */
        public <T> T get(Uri uri, Class<T> entityClass) {
            Converter<T> converter = converter(entityClass);
            Cursor cursor = mResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? converter.fromCursor(cursor) : null;
            } finally {
                cursor.close();
            }
        }

        /**
         * Inserts the entity at uri and sets the id the provider assigned on it. Returns the uri
         * the provider returned (null if the insert failed).
         */
        public <T> Uri put(Uri uri, T entity) {
            Converter<T> converter = converterFor(entity);
            ContentValues values = new ContentValues();
            converter.toValues(entity, values);
            Uri result = mResolver.insert(uri, values);
            if (result != null) {
                converter.setId(ContentUris.parseId(result), entity);
            }
            return result;
        }

        /** Deletes uri/&lt;entity id&gt;; returns false when the entity has no id or no row went. */
        public <T> boolean delete(Uri uri, T entity) {
            Long id = converterFor(entity).getId(entity);
            if (id == null) {
                return false;
            }
            return mResolver.delete(ContentUris.withAppendedId(uri, id), null, null) > 0;
        }

        public <T> ProviderQuery<T> query(Uri uri, Class<T> entityClass) {
            return new ProviderQuery<T>(mResolver, uri, converter(entityClass));
        }
    }

    /** A resolver query for one entity class, run by query(). */
    public static class ProviderQuery<T> {
        private final ContentResolver mResolver;
        private final Uri mUri;
        private final Converter<T> mConverter;
        private String mSelection;
        private String[] mSelectionArgs;

        ProviderQuery(ContentResolver resolver, Uri uri, Converter<T> converter) {
            this.mResolver = resolver;
            this.mUri = uri;
            this.mConverter = converter;
        }

        /**
         * Sets the where clause. Arguments that are null altogether (a null array, or only null
         * elements, e.g. Kotlin's withSelection(sel, null)) mean "no arguments".
         */
        public ProviderQuery<T> withSelection(String selection, String... args) {
            this.mSelection = selection;
            this.mSelectionArgs = allNull(args) ? null : args;
            return this;
        }

        private static boolean allNull(String[] args) {
            if (args == null) {
                return true;
            }
            for (String arg : args) {
                if (arg != null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs the query. The caller closes the result. A null cursor from the resolver gives an
         * empty result.
         */
        public QueryResultIterable<T> query() {
            Cursor cursor = mResolver.query(mUri, null, mSelection, mSelectionArgs, null);
            if (cursor == null) {
                cursor = new MatrixCursor(new String[] {"_id"});
            }
            return new QueryResultIterable<T>(cursor, mConverter);
        }
    }

    /** Entity access on a cursor the caller owns. */
    public class CursorCompartment {
        private final Cursor mCursor;

        CursorCompartment(Cursor cursor) {
            this.mCursor = cursor;
        }

        /**
         * Converts the row at the cursor's current position; a cursor before its first row is
         * moved to it. Null when there is no such row.
         */
        public <T> T get(Class<T> entityClass) {
            Converter<T> converter = converter(entityClass);
            if (mCursor.getPosition() < 0 && !mCursor.moveToFirst()) {
                return null;
            }
            if (mCursor.isAfterLast() || mCursor.getCount() == 0) {
                return null;
            }
            return converter.fromCursor(mCursor);
        }

        /** All rows from the first one; closing the result closes the cursor. */
        public <T> QueryResultIterable<T> iterate(Class<T> entityClass) {
            return new QueryResultIterable<T>(mCursor, converter(entityClass));
        }
    }

    /** Conversion of single entities. */
    public static class EntityCompartment<T> {
        private final Converter<T> mConverter;

        EntityCompartment(Converter<T> converter) {
            this.mConverter = converter;
        }

        /** The entity's column values; a null id is left out so the provider assigns one. */
        public ContentValues toContentValues(T entity) {
            ContentValues values = new ContentValues();
            mConverter.toValues(entity, values);
            return values;
        }
    }
}
