/*
 * Builds the provider's database file as each schema version 1 to 5 left it, lets the provider
 * open it through ordinary content queries, and checks the upgraded rows, indexes, trigger and
 * version number. createOldDatabase writes the old schema, fixed rows and the version number.
 * column reads through the ContentResolver, and the assertions rely on the provider having opened
 * and upgraded the file by the time the first query returns. Each loop pass closes the provider's
 * database and client and deletes the file, so every version starts from a new file.
 */
package de.prinevan.count_it.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.prinevan.count_it.TestData;
import de.prinevan.count_it.data.provider.EventCounterContent.EventInstances;
import de.prinevan.count_it.data.provider.EventCounterContent.Events;
import de.prinevan.count_it.data.provider.EventCounterContent.Instances;
import de.prinevan.count_it.data.provider.EventCounterContent.WidgetEvents;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest extends TestData {

    /** Schema and rows as an app of this version left them: v3 added created, v4 indexes, v5 the trigger. */
    private File createOldDatabase(int version) {
        // The file name has to be the one the provider opens, and in a fresh test environment the
        // databases directory may not exist yet, so it is created first.
        File file = ctx.getDatabasePath("EventCounterProvider.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE events (_id integer, event_name text, event_description text, event_counter integer,"
                + " counter_limit integer, counter_multiplier real, counter_type integer, counter_timespan integer,"
                + " sort_order integer" + (version >= 3 ? ", created integer" : "") + ", PRIMARY KEY (_id))");
        db.execSQL("CREATE TABLE instances (_id integer, event_id integer, instance_type integer, instance_tstp integer,"
                + " PRIMARY KEY (_id))");
        if (version >= 4) {
            db.execSQL("CREATE INDEX events_counter_timespan on events(counter_timespan)");
            db.execSQL("CREATE INDEX instances_event_id on instances(event_id)");
            db.execSQL("CREATE INDEX instances_instance_type on instances(instance_type)");
        }
        if (version >= 5) {
            db.execSQL("CREATE TRIGGER instances_cleanup_on_delete_events AFTER DELETE ON events FOR EACH ROW"
                    + " BEGIN DELETE FROM instances WHERE event_id = old._id; END;");
        }
        // Neither event gets a created value here; row 1 has counter_timespan 0 and row 2 has 1.
        db.execSQL("INSERT INTO events (_id, event_name, event_counter, counter_limit, counter_multiplier, counter_type,"
                + " counter_timespan, sort_order) VALUES (1, 'a', 2, 3, 1.0, 0, 0, 1), (2, 'b', 0, 3, 1.0, 0, 1, 2)");
        if (version >= 3) {
            db.execSQL("UPDATE events SET created = 7 WHERE _id = 2");
        }
        // Instance types are written as text names into a column declared integer, and instance 12
        // points at event 99, which does not exist; the assertions below expect only 10 and 11 to
        // remain.
        db.execSQL("INSERT INTO instances VALUES (10, 1, 'Addition', 2000), (11, 1, 'Subtraction', 500),"
                + " (12, 99, 'Addition', 100)");
        // The stored version number is what the provider compares against its own version 6 on
        // open.
        db.setVersion(version);
        db.close();
        return file;
    }

    private List<String> column(android.net.Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{column}, selection, null, "_id ASC")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void versionOneToFiveDatabasesAreUpgradedToSix() {
        ContentResolver resolver = ctx.getContentResolver();
        for (int version = 1; version <= 5; version++) {
            String v = "from v" + version;
            File file = createOldDatabase(version);
            // before and after bracket the first query, so a created value stamped during the
            // upgrade has to fall between them.
            long before = System.currentTimeMillis();

            List<String> timespans = column(Events.CONTENT_URI, "counter_timespan", null);
            long after = System.currentTimeMillis();
            // From a v1 file both timespans are expected as 2; from v2 on the stored 0 and 1 stay
            // as they were.
            assertEquals(v, version == 1 ? List.of("2", "2") : List.of("0", "1"), timespans);
            List<String> created = column(Events.CONTENT_URI, "created", null);
            // Event 1 never gets a created value; the expected 500 is the earlier of its instance
            // timestamps 2000 and 500.
            assertEquals(v, "500", created.get(0));
            long createdB = Long.parseLong(created.get(1));
            // Event 2 has no instances: from v3 it keeps its 7, below v3 it is expected to get a
            // time inside the query window.
            assertTrue(v, version >= 3 ? createdB == 7 : createdB >= before && createdB <= after);

            assertEquals(v, List.of("10", "11"), column(Instances.CONTENT_URI, "_id", null));
            assertEquals(v, List.of(), column(WidgetEvents.CONTENT_URI, "_id", null));
            // The join view yields one row per remaining instance, both belonging to event a.
            assertEquals(v, List.of("a", "a"), column(EventInstances.CONTENT_URI, "event_name", null));

            ContentProviderClient client = resolver.acquireContentProviderClient(EventCounterProvider.AUTHORITY);
            // The local provider object is reached through the client to inspect the schema
            // directly.
            SQLiteDatabase db = ((EventCounterProvider) client.getLocalContentProvider()).getDatabase(ctx);
            assertEquals(v, 6, db.getVersion());
            assertEquals(v, 3, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE name IN"
                    + " ('events_counter_timespan', 'instances_event_id', 'instances_instance_type')", null));

            // Deleting event 1 must cascade to its instances, which proves the cleanup trigger
            // exists after an upgrade from every version.
            resolver.delete(Events.CONTENT_URI, "_id = 1", null);
            assertEquals(v, List.of(), column(Instances.CONTENT_URI, "_id", null));

            // Closing the database and client first lets deleteDatabase remove the file before the
            // next pass.
            db.close();
            client.close();
            assertTrue(SQLiteDatabase.deleteDatabase(file));
            assertFalse(file.exists());
        }
    }
}
