/*
 * Checks that deleting a scan from the results screen removes the local scan row and its photo
 * file only once the server accepts the delete. A food-analyzer feed is fetched through ServerAPI
 * and kept in Repository, a scan row and a three-byte photo are written, and ResultsActivity is
 * launched with them. The server URL then points at a closed port for the first delete and back at
 * the live server for the second.
 */
package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

    private final AppHost host = new AppHost();
    /**
     * The Robolectric application, used for storage, the files directory and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A scan the server could not delete stays; once it could, the scan and its photo files go. */
    @Test
    public void aDeletedScanLosesItsPhotosAndOneTheServerKeptStays() throws Exception {
        host.signIn("results-delete@example.com", false);
        // Only the feed whose id is food-analyzer is stored under the key "feed"; if the list
        // holds no such feed, nothing is set.
        FeedsModel feeds = new ServerAPI(ConsumerModelParser.getInstance()).getFeed(app, null).getModel();
        for (FeedModel feed : feeds.getFeeds()) {
            if (feed.getId().equals("food-analyzer")) {
                Repository.getInstance().set(app, "feed", feed);
            }
        }
        ScanStorage storage = StorageManager.getStorage(app, ScanStorage.class);
        ScanModel scan = new ScanModel();
        scan.setFeedId("food-analyzer");
        scan.setRecordId("record-1");
        scan.setStatus(1);
        scan.setDate("2020-01-01T10:00:00.000+0000");
        scan.setJson("{}");
        // insertScan returns the new row id, which is written back so that the later getScans
        // lookups find this row.
        scan.setId((int) storage.insertScan(app, scan));
        File photo = new File(app.getFilesDir(), "scan-photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        ScanAttributeModel image = new ScanAttributeModel();
        image.setKey("image");
        image.setValue(photo.getPath());
        // The photo is tied to the scan through an "image" attribute whose value is the file path;
        // this is the file that must vanish after a successful delete.
        scan.getAttributeModels().put("image", Collections.singletonList(image));
        host.launch(ResultsActivity.class, new Intent().putExtra("scan.model", scan).putExtra("record.model", new FacetsModel()));

        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so requests to it fail to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ServerPrefs.setServerUrl(app, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        delete();
        assertTrue(host.top() instanceof ResultsActivity);
        // After the failed delete, the failure dialog's title is on screen, the row is still
        // stored (count 1) and the photo file still exists.
        assertTrue(host.screenText(), host.screenText().contains(app.getString(R.string.failed_to_delete_scan_title)));
        assertEquals(1, storage.getScans(app, Collections.singletonList(scan.getId())).size());
        assertTrue(photo.exists());

        ServerPrefs.setServerUrl(app, AppHost.server().getBaseUrl());
        // The newest window is the failure dialog; its OK dismisses it before the retry.
        AppHost.windows().get(AppHost.windows().size() - 1).findViewById(R.id.btnOk).performClick();
        delete();
        // Once the server accepts the delete, the results screen closes and no activity is left on
        // top.
        assertTrue(host.top() == null);
        assertEquals(0, storage.getScans(app, Collections.singletonList(scan.getId())).size());
        assertFalse(photo.exists());
    }

    /**
     * Clicks delete, confirms through the OK of the newest window (the confirmation dialog), then
     * runs pending work without moving the clock forward.
     */
    private void delete() {
        host.click(R.id.btnDelete);
        AppHost.windows().get(AppHost.windows().size() - 1).findViewById(R.id.btnOk).performClick();
        host.settle(0);
    }
}
