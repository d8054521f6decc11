/*
 * Defines the content provider's URIs, MIME types and SQLite schema for three tables: events,
 * instances and widgetevents. It also defines a joined events-with-instances projection and a
 * files URI. Each table class builds its CREATE TABLE and CREATE INDEX SQL from its Columns enum,
 * so a column's name and type live in one place. The upgradeTable methods walk a database forward
 * from an old schema version by running version steps in ascending order. The bulk-insert helpers
 * pair a positional INSERT string with a binder whose placeholder positions equal each column's
 * ordinal plus one.
 */
package de.prinevan.count_it.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.data.provider.util.ColumnMetadata;
import de.prinevan.count_it.util.Log;

public abstract class EventCounterContent {
    public static final Uri CONTENT_URI = Uri.parse("content://de.prinevan.count_it.EventCounterProvider");

    /**
     * The constructor is private and the nested classes also have private constructors, so these
     * classes serve only as holders for constants and static helpers and are never instantiated.
     */
    private EventCounterContent() {
    }

    /**
     * Schema and SQL helpers for the events table: one row per counted event, holding its counter,
     * limit, multiplier, type, timespan, sort position and creation time.
     */
    public static final class Events extends EventCounterContent {
        private static final String LOG_TAG = "EventCounterContent$Events";

        public static final Uri CONTENT_URI = Uri.parse(EventCounterContent.CONTENT_URI + "/events");

        public static final String TABLE_NAME = "events";
        /**
         * Resolves to "sort_order ASC", so the user's ordering field decides list order by
         * default.
         */
        public static final String DEFAULT_SORT_ORDER = EventCounterContent.Events.Columns.SORT_ORDER.getName()
                + " ASC";

        /**
         * The item type describes a single row and the dir type describes a set of rows, following
         * the Android cursor MIME convention.
         */
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/eventcounter-events";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/eventcounter-events";

        private Events() {
        };

        /**
         * The order here equals the Columns enum order, so a cursor queried with this projection
         * can be read with Columns.X.getIndex(). Adding a column means updating the enum, this
         * array, createTable and both bulk-insert helpers together.
         */
        public static final String[] PROJECTION = {
                EventCounterContent.Events.Columns._ID.getName(),
                EventCounterContent.Events.Columns.EVENT_NAME.getName(),
                EventCounterContent.Events.Columns.EVENT_DESCRIPTION.getName(),
                EventCounterContent.Events.Columns.EVENT_COUNTER.getName(),
                EventCounterContent.Events.Columns.COUNTER_LIMIT.getName(),
                EventCounterContent.Events.Columns.COUNTER_MULTIPLIER.getName(),
                EventCounterContent.Events.Columns.COUNTER_TYPE.getName(),
                EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName(),
                EventCounterContent.Events.Columns.SORT_ORDER.getName(),
                EventCounterContent.Events.Columns.CREATED.getName()};

        /**
         * Builds the current-version table in one go, so a new database needs none of the upgrade
         * steps below. It runs four separate statements and does not open a transaction of its
         * own.
         */
        public static void createTable(SQLiteDatabase db) {
            // Because _id is declared "integer" with a single-column PRIMARY KEY, SQLite treats it
            // as the rowid alias, so inserting NULL for _id makes SQLite assign the next id.
            db.execSQL("CREATE TABLE " + EventCounterContent.Events.TABLE_NAME + " ("
                    + EventCounterContent.Events.Columns._ID.getName() + " "
                    + EventCounterContent.Events.Columns._ID.getType() + ", "
                    + EventCounterContent.Events.Columns.EVENT_NAME.getName() + " "
                    + EventCounterContent.Events.Columns.EVENT_NAME.getType() + ", "
                    + EventCounterContent.Events.Columns.EVENT_DESCRIPTION.getName() + " "
                    + EventCounterContent.Events.Columns.EVENT_DESCRIPTION.getType() + ", "
                    + EventCounterContent.Events.Columns.EVENT_COUNTER.getName() + " "
                    + EventCounterContent.Events.Columns.EVENT_COUNTER.getType() + ", "
                    + EventCounterContent.Events.Columns.COUNTER_LIMIT.getName() + " "
                    + EventCounterContent.Events.Columns.COUNTER_LIMIT.getType() + ", "
                    + EventCounterContent.Events.Columns.COUNTER_MULTIPLIER.getName() + " "
                    + EventCounterContent.Events.Columns.COUNTER_MULTIPLIER.getType() + ", "
                    + EventCounterContent.Events.Columns.COUNTER_TYPE.getName() + " "
                    + EventCounterContent.Events.Columns.COUNTER_TYPE.getType() + ", "
                    + EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName() + " "
                    + EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getType() + ", "
                    + EventCounterContent.Events.Columns.SORT_ORDER.getName() + " "
                    + EventCounterContent.Events.Columns.SORT_ORDER.getType() + ", "
                    + EventCounterContent.Events.Columns.CREATED.getName() + " "
                    + EventCounterContent.Events.Columns.CREATED.getType() + ", " + "PRIMARY KEY ("
                    + EventCounterContent.Events.Columns._ID.getName() + "));");

            // Index names are built as table_column, e.g. "events_event_name". The
            // counter_timespan index gets the same name that upgradeToVersion4 creates, so fresh
            // and upgraded databases end up with the same index.
            db.execSQL("CREATE INDEX " + EventCounterContent.Events.TABLE_NAME + "_"
                    + EventCounterContent.Events.Columns.EVENT_NAME.getName() + " on "
                    + EventCounterContent.Events.TABLE_NAME + "("
                    + EventCounterContent.Events.Columns.EVENT_NAME.getName() + ");");

            db.execSQL("CREATE INDEX " + EventCounterContent.Events.TABLE_NAME + "_"
                    + EventCounterContent.Events.Columns.SORT_ORDER.getName() + " on "
                    + EventCounterContent.Events.TABLE_NAME + "("
                    + EventCounterContent.Events.Columns.SORT_ORDER.getName() + ");");

            // This index is named "events_created_at" rather than following the table_column
            // pattern, so the name cannot be derived from Columns.CREATED.
            db.execSQL("CREATE INDEX " + EventCounterContent.Events.TABLE_NAME + "_created_at on "
                    + EventCounterContent.Events.TABLE_NAME + "("
                    + EventCounterContent.Events.Columns.CREATED.getName() + ");");

            db.execSQL("CREATE INDEX " + EventCounterContent.Events.TABLE_NAME + "_"
                    + EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName() + " on "
                    + EventCounterContent.Events.TABLE_NAME + "("
                    + EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName() + ");");
        }

        /**
         * Each step runs when the old version is below the version it targets, so steps chain.
         * From 1 it runs v2, v3 and v4; from 2 or 3 it runs v3 and v4; from 4 or 5 it does
         * nothing. From 6 onward it does nothing when the versions match and throws when they
         * differ.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 gets this step, and it is passed 1 explicitly as the old version for
            // logging.
            if (oldVersion == 1) {
                upgradeToVersion2(db, 1, newVersion);
            }

            if (oldVersion < 3) {
                upgradeToVersion3(db, oldVersion, newVersion);
            }

            // When the old version is below 4, the v4 step already covers this table, so the later
            // branches are never reached for such versions.
            if (oldVersion < 4) {
                upgradeToVersion4(db, oldVersion, newVersion);
            } else if (oldVersion < 6) {
                // versions 4 and 5 need no changes to this table
            } else if (oldVersion != newVersion) {
                // A stored version of 6 or above that differs from newVersion has no upgrade path
                // here. Adding a schema version means adding a step above and widening the no-op
                // range.
                throw new IllegalStateException("Error upgrading the database to version "
                        + newVersion);
            }
        }

        /**
         * Writes a fixed counter_timespan value into existing rows; it does not touch any other
         * column.
         */
        private static void upgradeToVersion2(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion
                    + ", no data will be lost!");
            ContentValues values = new ContentValues();
            // The update passes a null WHERE clause, so it applies to every row in the table.
            values.put(EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName(), 2);
            db.update(EventCounterContent.Events.TABLE_NAME, values, null, null);
        }

        private static void upgradeToVersion3(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion
                    + ", no data will be lost!");

            // A transaction is started here only when none is already open. When the caller
            // already holds one, commit or rollback is left to the caller, and this method neither
            // marks success nor ends it.
            boolean isTransactionActive = false;
            try {
                if (!db.inTransaction()) {
                    isTransactionActive = true;
                    db.beginTransaction();
                }
                // The new column gets no default, so it is NULL in every existing row until the
                // two updates below fill it.
                db.execSQL("ALTER TABLE " + EventCounterContent.Events.TABLE_NAME
                        + " ADD COLUMN " + EventCounterContent.Events.Columns.CREATED.getName()
                        + " INTEGER");

                // A correlated subquery sets each event's created time to its earliest instance
                // timestamp. For example, an event with instances at 500 and 1000 gets created =
                // 500, and an event with no instances gets NULL. This step reads the instances
                // table, so that table must already exist.
                db.execSQL("UPDATE " + EventCounterContent.Events.TABLE_NAME + " SET "
                        + EventCounterContent.Events.Columns.CREATED.getName()
                        + " = ( SELECT "
                        + EventCounterContent.Instances.Columns.INSTANCE_TSTP.getName()
                        + " FROM " + EventCounterContent.Instances.TABLE_NAME + " WHERE "
                        + EventCounterContent.Instances.Columns.EVENT_ID.getName() + " = "
                        + EventCounterContent.Events.TABLE_NAME + "."
                        + EventCounterContent.Events.Columns._ID.getName() + " ORDER BY "
                        + EventCounterContent.Instances.Columns.INSTANCE_TSTP.getName()
                        + " ASC LIMIT 1 )");

                // Must run after the subquery update. It fills the rows left NULL, meaning events
                // with no instances, with the current time in milliseconds, so every existing row
                // gets a created value.
                db.execSQL("UPDATE " + EventCounterContent.Events.TABLE_NAME + " SET "
                        + EventCounterContent.Events.Columns.CREATED.getName() + " = ? WHERE "
                        + EventCounterContent.Events.Columns.CREATED.getName() + " IS null",
                        new Long[]{System.currentTimeMillis()});
                // Marked successful only once every statement has run, so a failure rolls back.
                if (isTransactionActive) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (isTransactionActive) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Adds the counter_timespan index inside a transaction. It follows the same rule as the v3
         * step: a transaction is opened here only if none is active.
         */
        private static void upgradeToVersion4(SQLiteDatabase db, int oldVersion, int newVersion) {
            boolean isTransactionActive = false;
            try {
                if (!db.inTransaction()) {
                    isTransactionActive = true;
                    db.beginTransaction();
                }

                // Runs without IF NOT EXISTS, so it would fail if an index with this name already
                // existed. The upgradeTable flow reaches it only for versions below 4.
                db.execSQL("CREATE INDEX " + EventCounterContent.Events.TABLE_NAME + "_"
                        + EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName()
                        + " on " + EventCounterContent.Events.TABLE_NAME + "("
                        + EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName()
                        + ")");
                if (isTransactionActive) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (isTransactionActive) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Placeholders 1 to 10 follow the Columns enum order. For example, COUNTER_MULTIPLIER has
         * ordinal 5 and binds at position 6, which is the positional contract
         * bindValuesInBulkInsert relies on.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + EventCounterContent.Events.TABLE_NAME + " ( "
                    + EventCounterContent.Events.Columns._ID.getName() + ", "
                    + EventCounterContent.Events.Columns.EVENT_NAME.getName() + ", "
                    + EventCounterContent.Events.Columns.EVENT_DESCRIPTION.getName() + ", "
                    + EventCounterContent.Events.Columns.EVENT_COUNTER.getName() + ", "
                    + EventCounterContent.Events.Columns.COUNTER_LIMIT.getName() + ", "
                    + EventCounterContent.Events.Columns.COUNTER_MULTIPLIER.getName() + ", "
                    + EventCounterContent.Events.Columns.COUNTER_TYPE.getName() + ", "
                    + EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName() + ", "
                    + EventCounterContent.Events.Columns.SORT_ORDER.getName() + ", "
                    + EventCounterContent.Events.Columns.CREATED.getName() + " ) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Binds one ContentValues row into a statement compiled from getBulkInsertString. The
         * caller can reuse the statement per row, because every one of the ten positions is
         * rebound each time.
         */
        static void bindValuesInBulkInsert(final SQLiteStatement sqLiteStatement,
                                           final ContentValues values) {
            final Long id = values.getAsLong(EventCounterContent.Events.Columns._ID.getName());
            // A missing _id is bound as NULL, so SQLite assigns the rowid; a present id is stored
            // as given.
            if (null == id) {
                sqLiteStatement.bindNull(1);
            } else {
                sqLiteStatement.bindLong(1, id);
            }

            final String name = values.getAsString(EventCounterContent.Events.Columns.EVENT_NAME
                    .getName());
            // A missing name or description is stored as an empty string rather than NULL.
            sqLiteStatement.bindString(2, name == null ? "" : name);

            final String description = values
                    .getAsString(EventCounterContent.Events.Columns.EVENT_DESCRIPTION.getName());
            sqLiteStatement.bindString(3, description == null ? "" : description);

            // The counter, limit, multiplier, type, timespan, sort order and created values must
            // be present in the ContentValues, because each is unboxed into a primitive for
            // binding.
            final Long counter = values
                    .getAsLong(EventCounterContent.Events.Columns.EVENT_COUNTER.getName());
            sqLiteStatement.bindLong(4, counter);

            final Long counterLimit = values
                    .getAsLong(EventCounterContent.Events.Columns.COUNTER_LIMIT.getName());
            sqLiteStatement.bindLong(5, counterLimit);

            final Double counterMultiplier = values
                    .getAsDouble(EventCounterContent.Events.Columns.COUNTER_MULTIPLIER.getName());
            // The multiplier is the only floating-point column and matches the "real" type
            // declared in the enum.
            sqLiteStatement.bindDouble(6, counterMultiplier);

            final Long counterType = values
                    .getAsLong(EventCounterContent.Events.Columns.COUNTER_TYPE.getName());
            sqLiteStatement.bindLong(7, counterType);

            final Long counterTimespan = values
                    .getAsLong(EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName());
            sqLiteStatement.bindLong(8, counterTimespan);

            final Long sortOrder = values
                    .getAsLong(EventCounterContent.Events.Columns.SORT_ORDER.getName());
            sqLiteStatement.bindLong(9, sortOrder);

            final Long created = values
                    .getAsLong(EventCounterContent.Events.Columns.CREATED.getName());
            sqLiteStatement.bindLong(10, created);
        }

        /**
         * Each constant holds a SQL column name and a SQLite type. The declaration order is
         * significant, because getIndex returns the ordinal, which is used as the projection
         * position and, plus one, as the bulk-insert placeholder.
         */
        public static enum Columns implements ColumnMetadata {

            _ID("_id", "integer"),
            EVENT_NAME("event_name", "text"),
            EVENT_DESCRIPTION("event_description", "text"),
            EVENT_COUNTER("event_counter", "integer"),
            COUNTER_LIMIT("counter_limit", "integer"),
            COUNTER_MULTIPLIER("counter_multiplier", "real"),
            COUNTER_TYPE("counter_type", "integer"),
            COUNTER_TIMESPAN("counter_timespan", "integer"),
            SORT_ORDER("sort_order", "integer"),
            CREATED("created", "integer");

            private final String mName;
            private final String mType;

            Columns(final String name, final String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                // Reordering or inserting constants shifts every later index, and with it the
                // PROJECTION positions and bind positions that depend on them.
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Schema and SQL helpers for the instances table: one row per occurrence of an event, linked
     * to it by event_id, with a type and a timestamp.
     */
    public static final class Instances extends EventCounterContent {
        private static final String LOG_TAG = "EventCounterContent$Instances";

        public static final Uri CONTENT_URI = Uri.parse(EventCounterContent.CONTENT_URI + "/instances");

        public static final String TABLE_NAME = "instances";
        /**
         * Resolves to "instance_tstp ASC", so instances come back oldest first by default.
         */
        public static final String DEFAULT_SORT_ORDER = EventCounterContent.Instances.Columns.INSTANCE_TSTP
                .getName() + " ASC";

        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/eventcounter-instances";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/eventcounter-instances";

        private Instances() {
        };

        public static final String[] PROJECTION = {
                EventCounterContent.Instances.Columns._ID.getName(),
                EventCounterContent.Instances.Columns.EVENT_ID.getName(),
                EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName(),
                EventCounterContent.Instances.Columns.INSTANCE_TSTP.getName()};

        /**
         * A projection that makes a query return a single row holding the number of matching
         * instances instead of the rows themselves.
         */
        public static final String[] PROJECTION_COUNT_STAR = {"COUNT(*)"};

        /**
         * Creates the table and two indexes but not the cleanup trigger. That trigger exists only
         * after createTrigger runs or the v4/v5 steps run.
         */
        public static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + EventCounterContent.Instances.TABLE_NAME + " ("
                    + EventCounterContent.Instances.Columns._ID.getName() + " "
                    + EventCounterContent.Instances.Columns._ID.getType() + ", "
                    + EventCounterContent.Instances.Columns.EVENT_ID.getName() + " "
                    + EventCounterContent.Instances.Columns.EVENT_ID.getType() + ", "
                    + EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName() + " "
                    + EventCounterContent.Instances.Columns.INSTANCES_TYPE.getType() + ", "
                    + EventCounterContent.Instances.Columns.INSTANCE_TSTP.getName() + " "
                    + EventCounterContent.Instances.Columns.INSTANCE_TSTP.getType() + ", "
                    + "PRIMARY KEY (" + EventCounterContent.Instances.Columns._ID.getName() + "));");

            db.execSQL("CREATE INDEX " + EventCounterContent.Instances.TABLE_NAME + "_"
                    + EventCounterContent.Instances.Columns.EVENT_ID.getName() + " on "
                    + EventCounterContent.Instances.TABLE_NAME + "("
                    + EventCounterContent.Instances.Columns.EVENT_ID.getName() + ");");

            // The type index is named "instances_instances_type", while the v4 step names its
            // index after the column, "instances_instance_type". Fresh and upgraded databases
            // therefore carry differently named indexes on the same column.
            db.execSQL("CREATE INDEX " + EventCounterContent.Instances.TABLE_NAME + "_instances_type on "
                    + EventCounterContent.Instances.TABLE_NAME + "("
                    + EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName() + ");");
        }

        /**
         * From 0 it runs only v5; from 1 to 3 it runs v4 then v5; from 4 it runs v5; at 5 it does
         * nothing; from 6 onward it throws when the versions differ. The orphan cleanup at the
         * start runs on every call, whatever the version.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Deletes instances whose event_id matches no event _id and logs how many rows were
            // removed. Under SQL NOT IN semantics, rows with a NULL event_id are kept.
            Log.v(EventCounterApp.TAG,
                    "cleanupCount: " + db.delete(Instances.TABLE_NAME,
                            Instances.Columns.EVENT_ID.getName()
                                    + " NOT IN (SELECT " + Events.Columns._ID.getName()
                                    + " FROM " + Events.TABLE_NAME + ")", null));

            // Version 0 is excluded, so a database at version 0 gets only the trigger from v5 and
            // not the v4 indexes.
            if (oldVersion > 0 && oldVersion < 4) {
                upgradeToVersion4(db, oldVersion, newVersion);
            }

            // For versions 1 to 3 the trigger was already created in v4. The repeat here is
            // harmless because the trigger SQL uses IF NOT EXISTS.
            if (oldVersion < 5) {
                upgradeToVersion5(db, oldVersion, newVersion);
            } else if (oldVersion < 6) {
                // version 5 needs no changes to this table
            } else if (oldVersion < 1) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion
                        + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);
            } else if (oldVersion != newVersion) {
                // As in Events.upgradeTable, any stored version at 6 or above that differs from
                // newVersion has no path and throws.
                throw new IllegalStateException("Error upgrading the database to version "
                        + newVersion);
            }
        }

        /**
         * Adds the event_id and instance_type indexes and the delete-cascade trigger in one
         * transaction, so on failure none of the three is kept unless an outer transaction decides
         * otherwise.
         */
        private static void upgradeToVersion4(SQLiteDatabase db, int oldVersion, int newVersion) {
            boolean isTransactionActive = false;
            try {
                if (!db.inTransaction()) {
                    isTransactionActive = true;
                    db.beginTransaction();
                }

                db.execSQL("CREATE INDEX " + Instances.TABLE_NAME + "_"
                        + Instances.Columns.EVENT_ID.getName() + " on " + Instances.TABLE_NAME
                        + "(" + Instances.Columns.EVENT_ID.getName() + ")");
                db.execSQL("CREATE INDEX " + Instances.TABLE_NAME + "_"
                        + Instances.Columns.INSTANCES_TYPE.getName() + " on " + Instances.TABLE_NAME
                        + "(" + Instances.Columns.INSTANCES_TYPE.getName() + ")");

                // Executes the same SQL that createTrigger uses.
                db.execSQL(TRIGGER_INSTANCES_CLEANUP_ON_DEL_EVENTS);
                if (isTransactionActive) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (isTransactionActive) {
                    db.endTransaction();
                }
            }
        }

        /**
         * Wraps createTrigger in a transaction, opening one only when none is active, following
         * the same rule as the other steps.
         */
        private static void upgradeToVersion5(SQLiteDatabase db, int oldVersion, int newVersion) {
            boolean isTransactionActive = false;
            try {
                if (!db.inTransaction()) {
                    isTransactionActive = true;
                    db.beginTransaction();
                }

                createTrigger(db);

                if (isTransactionActive) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (isTransactionActive) {
                    db.endTransaction();
                }
            }
        }

        // deletes the instances of an event when the event is deleted
        private static final String TRIGGER_INSTANCES_CLEANUP_ON_DEL_EVENTS = "CREATE TRIGGER IF NOT EXISTS "
                + Instances.TABLE_NAME + "_cleanup_on_delete_" + Events.TABLE_NAME + " \n"
                + "AFTER DELETE ON " + Events.TABLE_NAME + " \n"
                + "FOR EACH ROW \n"
                + "BEGIN \n"
                + "DELETE FROM " + Instances.TABLE_NAME + " WHERE event_id = old._id; \n"
                + "END;";

        /**
         * Installs an AFTER DELETE trigger on events that removes that event's instances, so
         * deleting an event through SQL also clears its history. Because of IF NOT EXISTS it can
         * be called more than once.
         */
        public static void createTrigger(SQLiteDatabase db) {
            db.execSQL(TRIGGER_INSTANCES_CLEANUP_ON_DEL_EVENTS);
        }

        /**
         * Placeholders 1 to 4 follow the Instances.Columns ordinals, in the same positional scheme
         * as the Events helper.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + EventCounterContent.Instances.TABLE_NAME + " ( "
                    + EventCounterContent.Instances.Columns._ID.getName() + ", "
                    + EventCounterContent.Instances.Columns.EVENT_ID.getName() + ", "
                    + EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName() + ", "
                    + EventCounterContent.Instances.Columns.INSTANCE_TSTP.getName() + " ) "
                    + "VALUES (?, ?, ?, ?)";
        }

        /**
         * Unlike the Events and WidgetEvents binders, _id has no NULL branch here, so all four
         * values, the id included, must be present in the ContentValues to be unboxed.
         */
        static void bindValuesInBulkInsert(final SQLiteStatement sqLiteStatement,
                                           final ContentValues values) {
            final Long id = values.getAsLong(EventCounterContent.Instances.Columns._ID.getName());
            sqLiteStatement.bindLong(1, id);

            final Long eventId = values
                    .getAsLong(EventCounterContent.Instances.Columns.EVENT_ID.getName());
            sqLiteStatement.bindLong(2, eventId);

            final Long type = values
                    .getAsLong(EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName());
            sqLiteStatement.bindLong(3, type);

            final Long tstp = values
                    .getAsLong(EventCounterContent.Instances.Columns.INSTANCE_TSTP.getName());
            sqLiteStatement.bindLong(4, tstp);
        }

        /**
         * Ordinals 0 to 3 match PROJECTION and the bulk-insert positions; the same reordering rule
         * as Events.Columns applies.
         */
        public static enum Columns implements ColumnMetadata {

            _ID("_id", "integer"),
            EVENT_ID("event_id", "integer"),
            /**
             * The constant is named INSTANCES_TYPE but the SQL column is "instance_type"; SQL must
             * always use getName().
             */
            INSTANCES_TYPE("instance_type", "integer"),
            INSTANCE_TSTP("instance_tstp", "integer");

            private final String mName;
            private final String mType;

            Columns(final String name, final String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Schema and SQL helpers for the widgetevents table, which maps a widget id to an event id and
     * records when the link was made.
     */
    public static final class WidgetEvents extends EventCounterContent {
        private static final String LOG_TAG = "EventCounterContent$WidgetEvents";

        public static final Uri CONTENT_URI = Uri.parse(EventCounterContent.CONTENT_URI + "/widgetevents");
        /**
         * Resolves to .../widgetevents/widget_id, and the next constant to
         * .../widgetevents/event_id. TABLE_NAME is a compile-time constant, so using it before its
         * declaration still yields "widgetevents".
         */
        public static final Uri CONTENT_URI_WIDGET_ID = Uri.withAppendedPath(Uri.parse(EventCounterContent.CONTENT_URI
                + "/" + WidgetEvents.TABLE_NAME), Columns.WIDGET_ID.getName());
        public static final Uri CONTENT_URI_EVENT_ID = Uri.withAppendedPath(Uri.parse(EventCounterContent.CONTENT_URI
                + "/" + WidgetEvents.TABLE_NAME), Columns.EVENT_ID.getName());

        public static final String TABLE_NAME = "widgetevents";
        public static final String DEFAULT_SORT_ORDER = EventCounterContent.WidgetEvents.Columns.CREATED.getName()
                + " ASC";

        /**
         * These strings differ from the other tables' MIME types in their subtype text, so they
         * must match exactly wherever the provider compares them.
         */
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/eventcounter-eventcounter-widget-events";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/eventcounter-eventcounter-widget-events";

        private WidgetEvents() {
        };

        public static final String[] PROJECTION = {
                EventCounterContent.WidgetEvents.Columns._ID.getName(),
                EventCounterContent.WidgetEvents.Columns.EVENT_ID.getName(),
                EventCounterContent.WidgetEvents.Columns.WIDGET_ID.getName(),
                EventCounterContent.WidgetEvents.Columns.CREATED.getName()};

        /**
         * The _id column becomes the rowid alias in the same way as in Events, and the table gets
         * three indexes: on event_id, on widget_id and a created index named
         * "widgetevents_created_at".
         */
        public static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + EventCounterContent.WidgetEvents.TABLE_NAME + " ("
                    + EventCounterContent.WidgetEvents.Columns._ID.getName() + " "
                    + EventCounterContent.WidgetEvents.Columns._ID.getType() + ", "
                    + EventCounterContent.WidgetEvents.Columns.EVENT_ID.getName() + " "
                    + EventCounterContent.WidgetEvents.Columns.EVENT_ID.getType() + ", "
                    + EventCounterContent.WidgetEvents.Columns.WIDGET_ID.getName() + " "
                    + EventCounterContent.WidgetEvents.Columns.WIDGET_ID.getType() + ", "
                    + EventCounterContent.WidgetEvents.Columns.CREATED.getName() + " "
                    + EventCounterContent.WidgetEvents.Columns.CREATED.getType() + ", "
                    + "PRIMARY KEY (" + EventCounterContent.WidgetEvents.Columns._ID.getName() + "));");

            db.execSQL("CREATE INDEX " + EventCounterContent.WidgetEvents.TABLE_NAME + "_"
                    + Columns.EVENT_ID.getName() + " on " + EventCounterContent.WidgetEvents.TABLE_NAME
                    + "(" + Columns.EVENT_ID.getName() + ");");

            db.execSQL("CREATE INDEX " + EventCounterContent.WidgetEvents.TABLE_NAME + "_"
                    + Columns.WIDGET_ID.getName() + " on " + EventCounterContent.WidgetEvents.TABLE_NAME
                    + "(" + Columns.WIDGET_ID.getName() + ");");

            db.execSQL("CREATE INDEX " + EventCounterContent.WidgetEvents.TABLE_NAME + "_created_at on "
                    + EventCounterContent.WidgetEvents.TABLE_NAME
                    + "(" + Columns.CREATED.getName() + ");");
        }

        /**
         * The table first appears at version 6, so any older database gets it created. From 6
         * onward nothing happens when the versions match, and an exception is thrown when they
         * differ.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 6) {
                upgradeToVersion6(db, oldVersion, newVersion);
            } else if (oldVersion != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version "
                        + newVersion);
            }
        }

        /**
         * Creating the table here with the same createTable used for new databases keeps fresh and
         * upgraded schemas identical for this table.
         */
        private static void upgradeToVersion6(SQLiteDatabase db, int oldVersion, int newVersion) {
            boolean isTransactionActive = false;
            try {
                if (!db.inTransaction()) {
                    isTransactionActive = true;
                    db.beginTransaction();
                }
                // The table and its three indexes are created in one transaction, so a failure
                // partway leaves none of them when this method owns the transaction.
                createTable(db);

                if (isTransactionActive) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (isTransactionActive) {
                    db.endTransaction();
                }
            }
        }

        static String getBulkInsertString() {
            return "INSERT INTO " + EventCounterContent.WidgetEvents.TABLE_NAME + " ( "
                    + Columns._ID.getName() + ", "
                    + Columns.EVENT_ID.getName() + ", "
                    + Columns.WIDGET_ID.getName() + ", "
                    + Columns.CREATED.getName() + " ) "
                    + "VALUES (?, ?, ?, ?)";
        }

        /**
         * Binds one row for the statement compiled from getBulkInsertString. A NULL _id lets
         * SQLite assign the rowid; event_id, widget_id and created must be present because they
         * are unboxed.
         */
        static void bindValuesInBulkInsert(final SQLiteStatement sqLiteStatement,
                                           final ContentValues values) {
            final Long id = values.getAsLong(Columns._ID.getName());
            if (null == id) {
                sqLiteStatement.bindNull(1);
            } else {
                sqLiteStatement.bindLong(1, id);
            }

            final Long eventId = values
                    .getAsLong(Columns.EVENT_ID.getName());
            sqLiteStatement.bindLong(2, eventId);

            // The widget id is read as an Integer and widened to long for binding into the integer
            // column.
            final Integer widgetId = values
                    .getAsInteger(Columns.WIDGET_ID.getName());
            sqLiteStatement.bindLong(3, widgetId);

            final Long created = values
                    .getAsLong(Columns.CREATED.getName());
            sqLiteStatement.bindLong(4, created);
        }

        /**
         * As with the other Columns enums, the ordinals 0 to 3 define PROJECTION and bind
         * positions, so the declaration order must not change on its own.
         */
        public static enum Columns implements ColumnMetadata {

            _ID("_id", "integer"),
            EVENT_ID("event_id", "integer"),
            WIDGET_ID("widget_id", "integer"),
            CREATED("created", "integer");

            private final String mName;
            private final String mType;

            Columns(final String name, final String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Has no table of its own; its URI and projection describe a combined view of event columns
     * with their instance columns.
     */
    public static final class EventInstances extends EventCounterContent {
        public static final Uri CONTENT_URI =
                Uri.parse(EventCounterContent.CONTENT_URI + "/event_instances");

        /**
         * Holds twelve columns: nine event columns, leaving out CREATED, followed by three
         * instance columns. Positions here do not equal either enum's getIndex (EVENT_ID sits at
         * 9, not 1), so a cursor built on this projection must be read by column name.
         */
        public static final String[] PROJECTION_ALL = new String[] {
                EventCounterContent.Events.Columns._ID.getName(),
                EventCounterContent.Events.Columns.EVENT_NAME.getName(),
                EventCounterContent.Events.Columns.EVENT_DESCRIPTION.getName(),
                EventCounterContent.Events.Columns.EVENT_COUNTER.getName(),
                EventCounterContent.Events.Columns.COUNTER_LIMIT.getName(),
                EventCounterContent.Events.Columns.COUNTER_MULTIPLIER.getName(),
                EventCounterContent.Events.Columns.COUNTER_TYPE.getName(),
                EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName(),
                EventCounterContent.Events.Columns.SORT_ORDER.getName(),
                EventCounterContent.Instances.Columns.EVENT_ID.getName(),
                EventCounterContent.Instances.Columns.INSTANCES_TYPE.getName(),
                EventCounterContent.Instances.Columns.INSTANCE_TSTP.getName()
        };
    }

    /**
     * Only a URI under the provider root, "/files", with no table, schema or upgrade logic here.
     */
    public static class Files extends EventCounterContent{
        public static final Uri CONTENT_URI =
                Uri.parse(EventCounterContent.CONTENT_URI + "/files");
    }
}
