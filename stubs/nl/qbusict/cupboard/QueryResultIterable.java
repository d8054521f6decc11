// Stand-in for the old Cupboard API (which Maven Central does not serve), written for this project.
package nl.qbusict.cupboard;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

import nl.qbusict.cupboard.convert.Converter;

/**
 * Iterates over all rows of a cursor, from the first one, converting each row into an entity.
 * Every iterator starts at row 0, whatever the cursor's position was. close() closes the cursor.
 */
public class QueryResultIterable<T> implements Iterable<T> {
    private final Cursor mCursor;
    private final Converter<T> mConverter;

    QueryResultIterable(Cursor cursor, Converter<T> converter) {
        this.mCursor = cursor;
        this.mConverter = converter;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int mNext = 0;

            @Override
            public boolean hasNext() {
                return !mCursor.isClosed() && mNext < mCursor.getCount();
            }

            @Override
            public T next() {
                if (!hasNext() || !mCursor.moveToPosition(mNext)) {
                    throw new NoSuchElementException();
                }
                mNext++;
                return mConverter.fromCursor(mCursor);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public void close() {
        if (!mCursor.isClosed()) {
            mCursor.close();
        }
    }
}
