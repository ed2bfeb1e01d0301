/*
 * Opens the scan-attribute screen for a user with no saved places, with one feed from the server's
 * list placed in the Repository, types into one row and presses Next, then reads the attributes
 * the next screen received through its intent.
 */
package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditScanAttributeActivityTest {

    /** Without saved places the location tag isn't offered, and the other tags still go on to the scan. */
    @Test
    @SuppressWarnings("unchecked")
    public void aUserWithNoSavedPlacesTagsAndGoesOnToTheScan() {
        Context app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        host.signIn("tags-no-places@example.com", true);
        FeedsModel feeds = (FeedsModel) new ServerAPI(ConsumerModelParser.getInstance()).getFeed(app, "any").getModel();
        for (FeedModel feed : feeds.getFeeds()) {
            // Only the feed whose id is plant-moisture is stored under the key feed; if the list
            // has no such id, nothing is stored.
            if ("plant-moisture".equals(feed.getId())) {
                Repository.getInstance().set(app, "feed", feed);
            }
        }
        host.launch(EditScanAttributeActivity.class, null);
        RecyclerView rows = host.top().findViewById(R.id.attribute_recycler_view);
        // Scrolling then settling lays out row 1, so its view holder below isn't null.
        rows.scrollToPosition(1);
        host.settle(0);
        ((EditText) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.attributeEditText)).setText("Riesling");
        host.click(R.id.button_next);

        // After Next, host.top() is the started screen, so this is its launching intent; the value
        // typed into adapter row 1 should be the first sent attribute.
        List<ScanAttributeModel> sent = (List<ScanAttributeModel>) host.top().getIntent().getSerializableExtra("scan.attributes");
        assertEquals(ScanActivity.class, host.top().getClass());
        assertEquals("Riesling", sent.get(0).getValue());
    }
}
