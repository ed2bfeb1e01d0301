/*
 * Tests the item editor's scan handling on collections built on the server through MiniApplets.
 * One test starts an item at 9 recorded scans, adds a tenth with the device button, and checks
 * that an eleventh is refused and adds no record. The other builds a model from one scan per item
 * and checks that a new scan removes it from the server and from the collection's model count.
 * Scans run on the app's own threads, so the scan helper polls the screen with real sleeps.
 */
package com.jalvotec.consumer.activities.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ItemEditorActivityTest {

    /** Opens the item editor on the collection's first item, as a tap in the items editor does. */
    private static ItemEditorActivity openFirstItem(AppHost host, CollectionModel c) {
        // Clicking the first row opens that item's editor, and the 1 s settle lets it reach the
        // top of the stack.
        ListView items = MiniApplets.openEditor(host, c).findViewById(R.id.itemsList);
        items.getChildAt(0).performClick();
        host.settle(1000);
        return (ItemEditorActivity) host.top();
    }

    /** Presses the device's button and runs the app, giving its own threads real time, until it shows the outcome. */
    private static void scan(AppHost host, BooleanSupplier shown) throws InterruptedException {
        SimulatedSpectrometer.get().pressButton();
        // At most 100 rounds of 100 ms simulated time plus 10 ms real sleep, about 10 s simulated
        // and 1 s real, before the assert fails and prints the screen text.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            host.settle(100);
            Thread.sleep(10);
        }
        assertTrue(host.screenText(), shown.getAsBoolean());
    }

    @Test
    public void anItemTakesTenScansAtMost() throws Exception {
        AppHost host = new AppHost();
        host.signIn("item-ten@example.com", true);
        CollectionModel c = MiniApplets.create("Fruit", "Apple", "Lemon");
        // Nine scans leave room for exactly one more under the ten-scan limit.
        MiniApplets.record(c, "Apple", 0.3, 9);
        TextView count = openFirstItem(host, c).findViewById(R.id.scanCount);

        scan(host, () -> "10".equals(count.getText().toString()));
        assertEquals(10, MiniApplets.records(c).getRecords().size());
        String refused = host.top().getString(R.string.workshop_max_scans_message);
        scan(host, () -> host.screenText().contains(refused));
        // Waiting 3 s more shows that the refused scan is not counted later either.
        host.settle(3000);
        assertEquals("10", count.getText().toString());
        assertEquals(10, MiniApplets.records(c).getRecords().size());
    }

    @Test
    public void aNewScanDeletesTheModelBuiltFromTheOldOnes() throws Exception {
        AppHost host = new AppHost();
        host.signIn("item-rebuild@example.com", true);
        CollectionModel c = MiniApplets.create("Fruit", "Apple", "Lemon");
        MiniApplets.record(c, "Apple", 0.3, 1);
        MiniApplets.record(c, "Lemon", 0.8, 1);
        MiniApplets.build(c);
        TextView count = openFirstItem(host, c).findViewById(R.id.scanCount);

        // The count moving from 1 to 2 shows the new scan was saved.
        scan(host, () -> "2".equals(count.getText().toString()));
        assertEquals(0, MiniApplets.models(c).length);
        // get re-reads the collection from the server, so its model count is checked as well as
        // the model list.
        assertEquals(0, MiniApplets.get(c.getId()).getNumberOfModels());
    }
}
