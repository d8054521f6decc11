/*
 * Serves the app's SQLite data (events, their instances, widget links and the joined
 * event_instances view) and one report file through a content provider. Each call turns its URI
 * into a UriType through the shared sUriMatcher, which supplies the table name and MIME type. For
 * URIs ending in an id, the provider builds a "column = ?" condition and puts the id from the path
 * first in the argument array. All calls share one lazily opened database from getDatabase, and
 * DatabaseHelper creates, upgrades and fills in missing creation times on each open. Insert,
 * update and delete notify observers of both the URI and the event_instances view, while
 * applyBatch and bulkInsert run their work inside a transaction.
 */
package de.prinevan.count_it.data.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import de.prinevan.count_it.Constants;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class EventCounterProvider extends ContentProvider {
    static final boolean ACTIVATE_ALL_LOGS = false;
    public static final String AUTHORITY = "de.prinevan.count_it.EventCounterProvider";
    private static final Uri INTEGRITY_CHECK_CONTENT_URI = Uri.parse("content://de.prinevan.count_it.EventCounterProvider/integrityCheck");
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new version the
     * next time the database is opened.
     */
    public static final int DATABASE_VERSION = 6;
    protected static final String DATABASE_NAME = "EventCounterProvider.db";
    private static final String LOG_TAG = EventCounterApp.TAG;
    /**
     * The enum constructors register into this matcher, so it must be initialised before the
     * static block that touches UriType; static initialisers run in textual order, which is why it
     * sits above that block.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String MIME_TYPE = "mime_type";
    private static final String SIZE = "_size";
    private SQLiteDatabase mDatabase;

    static {
        // initializing the enum registers all URIs with sUriMatcher
        UriType.values();
    }

    /**
     * Each constant holds a URI path pattern, the table or view that backs it, and the MIME type
     * that getType returns. The constant's ordinal is used as the matcher code, so matchUri can
     * map a code straight back to the constant. A "#" in a path matches one numeric segment, so
     * events/42 matches EVENTS_ID but events/abc matches nothing.
     */
    private enum UriType {
        EVENTS("events", "events", "vnd.android.cursor.dir/eventcounter-events"),
        EVENTS_ID("events/#", "events", "vnd.android.cursor.item/eventcounter-events"),
        INSTANCES("instances", "instances", "vnd.android.cursor.dir/eventcounter-instances"),
        INSTANCES_ID("instances/#", "instances", "vnd.android.cursor.item/eventcounter-instances"),
        EVENT_INSTANCES("event_instances", "event_instances", "vnd.android.cursor.dir/eventcounter-event_instances"),
        EVENT_INSTANCES_ID("event_instances/#", "event_instances", "vnd.android.cursor.item/eventcounter-event_instances"),
        WIDGET_EVENTS("widgetevents", "widgetevents", "vnd.android.cursor.dir/eventcounter-eventcounter-widget-events"),
        WIDGET_EVENTS_ID("widgetevents/#", "widgetevents", "vnd.android.cursor.item/eventcounter-eventcounter-widget-events"),
        /**
         * Both widget-event lookups share the "widgetevents" table but carry the id in the third
         * path segment, index 2, after the column name segment.
         */
        WIDGET_EVENTS_BY_EVENT_ID("widgetevents/event_id/#", "widgetevents", "vnd.android.cursor.dir/eventcounter-eventcounter-widget-events"),
        WIDGET_EVENTS_BY_WIDGET_ID("widgetevents/widget_id/#", "widgetevents", "vnd.android.cursor.dir/eventcounter-eventcounter-widget-events"),
        FILES("files", "files", "image/png"),
        FILES_ID("files/#", "files", "image/png");

        private String mTableName;
        private String mType;
        UriType(String path, String tableName, String type) {
            this.mTableName = tableName;
            this.mType = type;
            sUriMatcher.addURI(AUTHORITY, path, ordinal());
        }

        String getTableName() {
            return mTableName;
        }

        String getType() {
            return mType;
        }
    }

    /**
     * UriMatcher returns NO_MATCH (-1) for unknown URIs, so any negative code throws. Because each
     * code is an ordinal, it is a valid index into the constants array, e.g. code 1 gives
     * EVENTS_ID.
     */
    private static UriType matchUri(Uri uri) {
        int uriTypeOrdinal = sUriMatcher.match(uri);
        if(uriTypeOrdinal >= 0){
            return UriType.class.getEnumConstants()[uriTypeOrdinal];
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Creates and migrates the schema. It is built on each (re)open inside getDatabase, and its
     * callbacks run while getWritableDatabase opens the file.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "Creating EventCounterProvider database");

            // The tables are created before the trigger and the view, because both depend on the
            // tables existing.
            EventCounterContent.Events.createTable(db);
            EventCounterContent.Instances.createTable(db);
            EventCounterContent.WidgetEvents.createTable(db);
            EventCounterContent.Instances.createTrigger(db);
            createView(db);

            // Set only when the schema was created from scratch on this open.
            mIsNewDb = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Each table class decides from the two version numbers which steps of its own
            // migration to run.
            EventCounterContent.Events.upgradeTable(db, oldVersion, newVersion);
            EventCounterContent.Instances.upgradeTable(db, oldVersion, newVersion);
            EventCounterContent.WidgetEvents.upgradeTable(db, oldVersion, newVersion);
            // the view is new in version 6 and otherwise only made by onCreate
            db.execSQL("DROP VIEW IF EXISTS event_instances");
            createView(db);
        }

        /**
         * Runs on every open, after onCreate or onUpgrade, so rows from older schemas or inserts
         * without a created value get one. Two passes are needed: events with no instances get
         * null from the subquery in the first pass and are then caught by the second.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // take the timestamp of the earliest instance as creation time
            db.execSQL("UPDATE events SET created = " +
                            "( SELECT instance_tstp FROM instances WHERE event_id = events._id ORDER BY instance_tstp ASC LIMIT 1 )" +
                            " WHERE created is null"
            );
            // events still without creation time get the current time
            db.execSQL("UPDATE events SET created = ? WHERE created IS null", new Long[]{System.currentTimeMillis()});
        }

        /**
         * The view exposes the instance id as _id, so an EVENT_INSTANCES_ID lookup selects by
         * instance id, not by event id.
         */
        private void createView(SQLiteDatabase db) {
            db.execSQL("CREATE VIEW event_instances" +
                    " AS SELECT instances._id AS _id, event_name, event_description, event_counter, counter_limit," +
                    " counter_multiplier, counter_type, counter_timespan, sort_order, event_id, instance_type, instance_tstp" +
                    " FROM events INNER JOIN instances ON events._id = instances.event_id"
            );
        }
    }

    public EventCounterProvider() {
    }

    /**
     * Synchronized so concurrent binder threads cannot open two helpers at once. The cached handle
     * is reused until it is found closed, and then a fresh helper reopens the file, which runs
     * onOpen again.
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        if ((mDatabase == null) || (!mDatabase.isOpen())) {
            mDatabase = new DatabaseHelper(context, DATABASE_NAME).getWritableDatabase();
            if (mDatabase != null) {
                mDatabase.setLockingEnabled(true);
            }
        }
        return mDatabase;
    }

    /**
     * The database is not opened here; the first query or write opens it through getDatabase.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        UriType type = matchUri(uri);
        SQLiteDatabase db = getDatabase(getContext());
        String finalWhere;
        int count;

        switch (type) {
            case EVENTS:
            case INSTANCES:
                count = db.delete(type.getTableName(), whereClause, whereArgs);
                break;
            case EVENTS_ID:
            case INSTANCES_ID:
                // For events/42 the segments are ["events","42"], so with a null whereClause the
                // delete runs "_id = ?" with args ["42"].
                String segment = uri.getPathSegments().get(1);
                finalWhere = whereWithId(whereClause);
                whereArgs = addIdToSelectionArgs(segment, whereArgs);
                count = db.delete(type.getTableName(), finalWhere, whereArgs);
                break;
            case WIDGET_EVENTS_BY_EVENT_ID:
                segment = uri.getPathSegments().get(2);
                // For widgetevents/event_id/7 with whereClause "widget_id = ?" and args ["3"], the
                // result is "event_id = ? AND (widget_id = ?)" with args ["7","3"]; the id has to
                // come first to match its placeholder.
                finalWhere = whereWithColumn(EventCounterContent.WidgetEvents.Columns.EVENT_ID.getName(), whereClause);
                whereArgs = addIdToSelectionArgs(segment, whereArgs);
                count = db.delete(type.getTableName(), finalWhere, whereArgs);
                break;
            case WIDGET_EVENTS_BY_WIDGET_ID:
                segment = uri.getPathSegments().get(2);
                finalWhere = whereWithColumn(EventCounterContent.WidgetEvents.Columns.WIDGET_ID.getName(), whereClause);
                whereArgs = addIdToSelectionArgs(segment, whereArgs);
                count = db.delete(type.getTableName(), finalWhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("unsupported uri: " + uri);
        }
        // Observers are notified even when nothing was deleted. The event_instances view joins
        // events and instances, so its observers are notified too.
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(EventCounterContent.EventInstances.CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return matchUri(uri).getType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        UriType type = matchUri(uri);

        SQLiteDatabase db = getDatabase(getContext());
        Uri result = null;
        switch (type) {
            case EVENTS:
            case INSTANCES:
            case WIDGET_EVENTS:
                long id = db.insert(type.getTableName(), null, values);
                // SQLiteDatabase.insert reports failure as -1, so a failed insert returns null,
                // yet observers are still notified.
                result = (id == -1) ? null : ContentUris.withAppendedId(uri, id);
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver().notifyChange(EventCounterContent.EventInstances.CONTENT_URI, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                // The results array and index are passed so a later operation can use
                // back-references to ids returned by earlier ones.
                results[i] = operation.apply(this, results, i);
                // When another thread is waiting for the database this commits the work so far and
                // starts a new transaction, so the rollback in the finally block only covers
                // operations after the last yield.
                db.yieldIfContendedSafely();
                i += 1;
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues values[]) {
        UriType type = matchUri(uri);
        Context context = getContext();
        int numValues= 0;
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            switch (type) {
                case EVENTS:{
                    // One statement is compiled once and reused for every row, with the table
                    // class binding each ContentValues in the column order of its own insert SQL.
                    SQLiteStatement insertStatement = db.compileStatement(EventCounterContent.Events.getBulkInsertString());
                    try {
                        for (ContentValues value : values) {
                            EventCounterContent.Events.bindValuesInBulkInsert(insertStatement, value);
                            insertStatement.execute();
                            // Clearing the bindings keeps a column that one row leaves unset from
                            // carrying the previous row's value.
                            insertStatement.clearBindings();
                        }
                    } finally {
                        insertStatement.close();
                    }
                    db.setTransactionSuccessful();
                    // The count is the array length, since each execute either succeeds or throws
                    // and aborts the whole call.
                    numValues = values.length;
                    break;
                }

                case INSTANCES: {
                    SQLiteStatement insertStatement = db.compileStatement(EventCounterContent.Instances.getBulkInsertString());
                    try {
                        for (ContentValues value : values) {
                            EventCounterContent.Instances.bindValuesInBulkInsert(insertStatement, value);
                            insertStatement.execute();
                            insertStatement.clearBindings();
                        }
                    } finally {
                        insertStatement.close();
                    }
                    db.setTransactionSuccessful();
                    numValues = values.length;
                    break;
                }

                default: {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
            }
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(uri, null);
        return numValues;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = null;
        UriType type = matchUri(uri);
        String finalWhere;
        String finalSortOrder;
        String segment;

        SQLiteDatabase db=getDatabase(getContext());

        finalSortOrder = sortOrder;
        // A single null argument is treated as no arguments, so a caller passing new
        // String[]{null} does not bind null to a placeholder.
        if(selectionArgs!=null && selectionArgs.length==1 && selectionArgs[0]==null){
            Log.d(LOG_TAG, "changed selectionArgs to null");
            selectionArgs = null;
        }
        switch (type) {
            case EVENTS:
            case WIDGET_EVENTS:
            case EVENT_INSTANCES:

                cursor = db.query(type.getTableName(), projection, selection,
                        selectionArgs, null /* group by */, null /* having */,
                        finalSortOrder);

                break;

            case EVENTS_ID:
            case INSTANCES_ID:
            case WIDGET_EVENTS_ID:
            case EVENT_INSTANCES_ID:
                // For event_instances/5 the id is matched against the view's _id, which is the
                // instance id.
                segment = uri.getPathSegments().get(1);
                finalWhere = whereWithId(selection);
                selectionArgs = addIdToSelectionArgs(segment, selectionArgs);
                cursor = db.query(type.getTableName(), projection, finalWhere,
                        selectionArgs, null /* group by */, null /* having */,
                        finalSortOrder);
                break;

            case WIDGET_EVENTS_BY_EVENT_ID:
                segment = uri.getPathSegments().get(2);
                final String whereWithEventId = whereWithColumn(EventCounterContent.WidgetEvents.Columns.EVENT_ID.getName(), selection);
                selectionArgs = addIdToSelectionArgs(segment, selectionArgs);
                cursor = db.query(type.getTableName(), projection, whereWithEventId,
                        selectionArgs, null, null, finalSortOrder);
                break;

            case WIDGET_EVENTS_BY_WIDGET_ID:
                segment = uri.getPathSegments().get(2);
                finalWhere = whereWithColumn(EventCounterContent.WidgetEvents.Columns.WIDGET_ID.getName(), selection);
                selectionArgs = addIdToSelectionArgs(segment, selectionArgs);
                cursor = db.query(type.getTableName(), projection, finalWhere,
                        selectionArgs, null, null, finalSortOrder);
                break;
            case INSTANCES:
            // This path applies only when the projection equals the Instances count projection;
            // any other projection on INSTANCES is an ordinary table query.
            if (EventCounterContent.Instances.PROJECTION_COUNT_STAR.equals(projection)) {
                String whereInstanceTypeAddition;
                String whereInstanceTypeSubtraction;
                String[] unionArgs = null;
                if (selectionArgs != null) {
                    // The type value is written into the SQL as a quoted literal, not bound. This
                    // keeps the number of arguments at twice selectionArgs.length. The selection is
                    // wrapped in parentheses so that an OR inside it cannot escape the type filter.
                    whereInstanceTypeAddition = "(" + selection + ") AND " + EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName() + " = '" + Instance.Type.Addition + "'";
                    whereInstanceTypeSubtraction = "(" + selection + ") AND " + EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName() + " = '" + Instance.Type.Subtraction + "'";
                    // both parts of the union are bound with the same arguments
                    unionArgs = new String[selectionArgs.length * 2];
                    System.arraycopy(selectionArgs, 0, unionArgs, 0, selectionArgs.length);
                    System.arraycopy(selectionArgs, 0, unionArgs, selectionArgs.length, selectionArgs.length);
                } else {
                    whereInstanceTypeAddition = EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName() + " = '" + Instance.Type.Addition + "'";
                    whereInstanceTypeSubtraction = EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName() + " = '" + Instance.Type.Subtraction + "'";
                }

                // union of the additions and the subtractions, each selected separately
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(EventCounterContent.Instances.TABLE_NAME);
                String[] subQueries = new String[]{
                        buildQueryPostHoneycomb(queryBuilder, projection, whereInstanceTypeAddition, null),
                        buildQueryPostHoneycomb(queryBuilder, projection, whereInstanceTypeSubtraction, null)};

                // Neither the union nor its subqueries get a sort order or limit: SQLite allows no
                // ORDER BY before UNION, and each subquery gives a single count row.
                final String finalSql = queryBuilder.buildUnionQuery(subQueries, null, null);
                Log.v(LOG_TAG, "finalSql: " + finalSql);

                cursor = db.rawQuery(finalSql, unionArgs);
            } else {
                cursor = db.query(type.getTableName(), projection, selection,
                        selectionArgs, null /* group by */, null /* having */,
                        finalSortOrder);
            }
            break;
            case FILES:
            case FILES_ID: {
                cursor = getResultForFile(projection);
                break;
            }

            default:
                throw new IllegalArgumentException("unsupported uri: " + uri);
        }

        // Temporary providers skip registering the notification URI.
        if (cursor != null && !isTemporary()) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * The six-argument buildQuery without a selectionArgs parameter appeared in Honeycomb, which
     * the annotation records; grouping, having and limit are always null here.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String buildQueryPostHoneycomb(SQLiteQueryBuilder queryBuilder, String[] projection, String selection,
                                           String sortOrder) {
        return queryBuilder.buildQuery(projection, selection, null, null, sortOrder, null);
    }

    /**
     * Builds a one-row cursor describing the report file for FILES and FILES_ID alike; the id in
     * the URI plays no part.
     */
    private Cursor getResultForFile(String[] projection) {
        // A null projection or a missing report gives a new empty cursor, which has no columns and
        // no rows.
        if (projection == null) {
            return new MatrixCursor(new String[0], 1);
        }
        final Context context = getContext();
        final File filesDir = context.getFilesDir();
        final File target = new File(filesDir, Constants.REPORT_FILE_NAME);
        if (!target.exists()) {
            return new MatrixCursor(new String[0], 1);
        }
        final ArrayList<String> projectionList = new ArrayList<String>(3);
        final ArrayList<Object> fileRowValues = new ArrayList<Object>(projection.length);
        // Requested columns are kept in the caller's order and unknown names are dropped, so
        // {_display_name, foo, _size} gives columns [_display_name, _size] and the row [file name,
        // file length].
        for (String col : projection) {
            if (DISPLAY_NAME.equals(col)) {
                projectionList.add(DISPLAY_NAME);
                fileRowValues.add(target.getName());
            } else if (SIZE.equals(col)) {
                projectionList.add(SIZE);
                fileRowValues.add(target.length());
            } else if (MIME_TYPE.equals(col)) {
                projectionList.add(MIME_TYPE);
                fileRowValues.add("image/png");
            }
        }
        // A projection that names none of the three known columns is answered like a missing file.
        if (projectionList.size() == 0) {
            return new MatrixCursor(new String[0], 1);
        }
        final String[] finalProjection = getStringArray(projectionList);
        // The capacity of 1 fits the single row added next.
        MatrixCursor matrixCursor = new MatrixCursor(finalProjection, 1);
        matrixCursor.addRow(fileRowValues);

        return matrixCursor;
    }

    /**
     * Together with SIZE and MIME_TYPE, these are the only column names getResultForFile answers.
     */
    private static final String DISPLAY_NAME = "_display_name";

    private String[] getStringArray(final ArrayList<String> stringList) {
        String[] projection = new String[stringList.size()];
        for (int i = 0; i < projection.length; i++) {
            projection[i] = stringList.get(i);
        }
        return projection;
    }

    /**
     * The id condition always uses the "_id" column, so it fits the tables and the view, which all
     * expose that name.
     */
    private String whereWithId(String selection) {
        return whereWithColumn("_id", selection);
    }

    /**
     * The column condition comes first and the caller's selection is wrapped in parentheses, so an
     * OR inside the selection cannot widen the match past the id. Callers must pass the matching
     * argument array from addIdToSelectionArgs, which puts the id at index 0 to match the first
     * placeholder.
     */
    private String whereWithColumn(final String columnName, final String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(columnName);
        sb.append(" = ?");

        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        Log.v(LOG_TAG, "whereWithColumn: ", sb.toString());
        return sb.toString();
    }

    /**
     * Returns a new array; the caller's array is not modified. For id "42" and args ["a","b"] the
     * result is ["42","a","b"].
     */
    private String[] addIdToSelectionArgs(String id, String[] selectionArgs) {
        if (selectionArgs == null) {
            return new String[] { id };
        } else {
            int newLength = selectionArgs.length + 1;
            String[] newSelectionArgs = new String[newLength];
            newSelectionArgs[0] = id;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
            return newSelectionArgs;
        }
    }

    private boolean mIsNewDb = false;

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UriType type = matchUri(uri);
        SQLiteDatabase db = getDatabase(getContext());
        int count;
        String finalWhere;

        switch (type) {
            case EVENTS:
            case INSTANCES:
                // Table-level updates use the caller's selection unchanged, so a null selection
                // updates every row of the table.
                count = db.update(type.getTableName(), values, selection, selectionArgs);
                break;
            case EVENTS_ID:
            case INSTANCES_ID:
                String segment = uri.getPathSegments().get(1);
                finalWhere = whereWithId(selection);
                selectionArgs = addIdToSelectionArgs(segment, selectionArgs);
                count = db.update(type.getTableName(), values, finalWhere, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("unsupported uri: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(EventCounterContent.EventInstances.CONTENT_URI, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File f;
        UriType type = matchUri(uri);
        if (type == UriType.FILES || type == UriType.FILES_ID) {
            f = new File(getContext().getFilesDir(), Constants.REPORT_FILE_NAME);
        } else {
            throw new IllegalArgumentException("URI invalid. Only Files.CONTENT_URI is allowed here.");
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

}
