package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aScanTheServerCouldNotDeleteStaysWithItsResult() throws Exception {
        host.signIn("results-delete@example.com", false);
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
        scan.setId((int) storage.insertScan(app, scan));
        host.launch(ResultsActivity.class, new Intent().putExtra("scan.model", scan).putExtra("record.model", new FacetsModel()));

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ServerPrefs.setServerUrl(app, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        host.click(R.id.btnDelete);
        View confirm = AppHost.windows().get(AppHost.windows().size() - 1);
        confirm.findViewById(R.id.btnOk).performClick();
        host.settle(0);

        assertTrue(host.top() instanceof ResultsActivity);
        assertTrue(host.screenText(), host.screenText().contains(app.getString(R.string.failed_to_delete_scan_title)));
        assertEquals(1, storage.getScans(app, Collections.singletonList(scan.getId())).size());
    }
}
