/*
 * Exercises ScanStorage against a real SQLite database under Robolectric. It checks which scans
 * each list query returns, how deleting scans and attributes removes or marks rows, and how an old
 * database file is upgraded when opened. The current user id in Prefs is set before each group of
 * inserts; the first test shows that a scan inserted under another id is left out of every list.
 * The scan() helper stores a food-analyzer scan with a date, status and parent id, and returns it
 * with its new row id.
 */
package com.jalvotec.consumer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanStorageTest {

    /**
     * Declared before storage, so field order constructs the host before the storage is looked up.
     */
    private final AppHost host = new AppHost(); // a fresh database, as a new process has
    private final Context app = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(app);
    private final ScanStorage storage = StorageManager.getStorage(app, ScanStorage.class);

    /**
     * The parent id marks the tree: the tests use -1 or 0 for a top-level scan and a parent's id
     * for a child.
     */
    private ScanModel scan(String date, int status, int parentId) {
        ScanModel scan = new ScanModel();
        scan.setFeedId("food-analyzer");
        scan.setDate(date);
        scan.setStatus(status);
        scan.setParentId(parentId);
        scan.setId((int) storage.insertScan(app, scan));
        return scan;
    }

    private static List<Integer> ids(List<ScanModel> scans) {
        List<Integer> ids = new ArrayList<>();
        for (ScanModel scan : scans) {
            ids.add(scan.getId());
        }
        return ids;
    }

    @Test
    public void theListsHoldTheUsersTopLevelScansNewestFirstByStatusAndDemoMode() {
        prefs.setUserId("someone-else");
        // This scan belongs to another user id and must appear in none of user-1's lists, even
        // though it has the newest date.
        scan("2026-03-05T10:00:00.000+00:00", 1, -1);
        prefs.setUserId("user-1");
        ScanModel older = scan("2026-03-01T10:00:00.000+00:00", 1, -1);
        ScanModel pending = scan("2026-03-02T10:00:00.000+00:00", 0, -1);
        ScanModel parent = scan("2026-03-03T10:00:00.000+00:00", 3, 0);
        ScanModel child = scan("2026-03-03T09:59:00.000+00:00", 1, parent.getId());
        prefs.setAllowDemoData(true);
        ScanModel demo = scan("2026-03-04T10:00:00.000+00:00", 1, -1);
        prefs.setAllowDemoData(false);

        List<ScanModel> all = storage.getScans(app);
        // Top-level scans come newest first by date: parent (03-03), pending (03-02), older
        // (03-01). The child and the demo scan, stored while demo data was allowed, are both left
        // out.
        assertEquals(Arrays.asList(parent.getId(), pending.getId(), older.getId()), ids(all));
        // The child is not listed on its own; it is attached to its parent, which is the first
        // entry.
        assertEquals(Arrays.asList(child.getId()), ids(all.get(0).getChildren()));
        assertEquals(Arrays.asList(pending.getId()), ids(storage.getScans(app, 0)));
        // Filtering on statuses 1 and 3 keeps parent and older. The child also has status 1 but is
        // left out because it is not top level.
        assertEquals(Arrays.asList(parent.getId(), older.getId()), ids(storage.getScans(app, 1, 3)));
        // This query flattens the tree, putting each child right after its parent while keeping
        // the newest-first order.
        assertEquals(Arrays.asList(parent.getId(), child.getId(), pending.getId(), older.getId()), ids(storage.getScansWithChildren(app)));
        // The demo flag returns only the scan stored while demo data was allowed.
        assertEquals(Arrays.asList(demo.getId()), ids(storage.getScans(app, true)));
        // The ids were asked for as older, child, but come back as child, older, which is
        // newest-first date order rather than argument order.
        assertEquals(Arrays.asList(child.getId(), older.getId()), ids(storage.getScans(app, Arrays.asList(older.getId(), child.getId()))));
    }

    @Test
    public void aDeletedScanLeavesItsSentAttributesToBeDeletedOnTheServerAndADeletedAttributeIsDroppedOrMarked() {
        prefs.setUserId("user-2");
        ScanModel parent = scan("2026-03-03T10:00:00.000+00:00", 1, 0);
        scan("2026-03-03T09:59:00.000+00:00", 1, parent.getId());
        storage.insertScanAttribute(app, parent, "note", "Sweet", "Sweet", false, 1, "");
        storage.deleteScan(app, parent);
        assertTrue(storage.getScansWithChildren(app).isEmpty());
        // The scan and its child are gone, yet the note attribute row survives with status 5.
        assertEquals(5, storage.getScanAttributes(app, parent.getFeedId(), parent.getId(), "note").get(0).getStatus());

        ScanModel scan = scan("2026-03-04T10:00:00.000+00:00", 1, -1);
        // The image is stored with the five-argument overload and the note with status 1; only the
        // location is inserted with the boolean true.
        storage.insertScanAttribute(app, scan, "image", "/files/1.png", false);
        storage.insertScanAttribute(app, scan, "note", "Ripe", "Ripe", false, 1, "");
        storage.insertScanAttribute(app, scan, "location", "Market", "Market", true, 1, "");
        ScanAttributeModel unsentImage = storage.getScanAttributes(app, scan.getFeedId(), scan.getId(), "image").get(0);
        ScanAttributeModel sentNote = storage.getScanAttributes(app, scan.getFeedId(), scan.getId(), "note").get(0);
        ScanAttributeModel mandatory = storage.getScanAttributes(app, scan.getFeedId(), scan.getId(), "location").get(0);
        assertTrue(storage.deleteScanAttribute(scan, unsentImage));
        assertTrue(storage.deleteScanAttribute(scan, sentNote));
        // Deleting the unsent image and the note succeeds, while deleting the location attribute
        // inserted with true is refused and returns false.
        assertFalse(storage.deleteScanAttribute(scan, mandatory));
        assertTrue(storage.getScanAttributes(app, scan.getFeedId(), scan.getId(), "image").isEmpty());
        // The image row is removed outright, the note row stays with status 5, and the location
        // keeps status 1.
        assertEquals(5, storage.getScanAttributes(app, scan.getFeedId(), scan.getId(), "note").get(0).getStatus());
        assertEquals(1, storage.getScanAttributes(app, scan.getFeedId(), scan.getId(), "location").get(0).getStatus());

        storage.deleteScan(app, scan, false);
        // Passing false to deleteScan removes every attribute of the scan; a null name queries all
        // of them, and none remain.
        assertTrue(storage.getScanAttributes(app, scan.getFeedId(), scan.getId(), null).isEmpty());
    }

    @Test
    public void aDatabaseLeftByVersion18IsUpgradedOnOpenAndKeepsStoringScans() {
        // The file an install at version 18 left: scans and results without their later columns,
        // the novelty, note and image tables that scanAttributes replaced later, and the feed tables.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cp.consumer.db"), null);
        old.execSQL("create table scan (_id integer not null primary key autoincrement, userId text not null, feedId text not null,"
                + " json text not null, status integer not null, date text not null)");
        old.execSQL("create table scanResult (_id integer not null primary key autoincrement, userId text not null, feedId text not null,"
                + " response text not null, scanId integer not null, date text not null, result text not null, read integer not null,"
                + " UNIQUE (feedId,scanId) ON CONFLICT REPLACE)");
        old.execSQL("create table NoveltyAnswer (_id integer primary key autoincrement, scanId integer, item text, answer text)");
        old.execSQL("create table scanNote (_id integer primary key autoincrement, userId text, feedId text, scanId integer, note text)");
        old.execSQL("create table scanImage (_id integer primary key autoincrement, userId text, feedId text, scanId integer, image text)");
        new FeedStorage().onCreate(old);
        old.setVersion(DbVersions.FEED_STORAGE_CHANGE_INFO_TO_TEXT_NULL);
        old.close();

        // The inserts and reads below only pass if opening the file brought the old scan table and
        // the attributes storage up to the current schema.
        prefs.setUserId("user-3");
        ScanModel scan = scan("2026-03-06T10:00:00.000+00:00", 1, -1);
        storage.insertScanAttribute(app, scan, "note", "Fresh", "Fresh", false, 1, "");
        assertEquals(Arrays.asList(scan.getId()), ids(storage.getScans(app)));
        assertEquals("Fresh", storage.getScanAttributes(app, scan.getFeedId(), scan.getId(), "note").get(0).getValue());
    }
}
