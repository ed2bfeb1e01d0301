/*
 * Tests the items editor. A collection with 20 items refuses another, and the build button is
 * disabled with one scanned item and enabled with two. Building polls the model job until it
 * completes or fails: the server is set to report the job as running for a given number of checks
 * while the ViewFlipper moves from creating (1) to done (2). In the failure case, one item's only
 * record is deleted on the server after the editor opens.
 */
package com.jalvotec.consumer.activities.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemsEditorActivityTest {

    @Test
    public void aMiniAppletWithTwentyItemsTakesNoMore() {
        AppHost host = new AppHost();
        host.signIn("items-twenty@example.com", true);
        // Item 1 through Item 20 fill the collection up to the limit.
        String[] items = new String[20];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Item " + (i + 1);
        }
        ItemsEditorActivity editor = MiniApplets.openEditor(host, MiniApplets.create("Fruit", items));

        host.click(R.id.add);
        // Add leaves the editor on top and shows the limit message instead.
        assertSame(editor, host.top());
        assertTrue(host.screenText().contains(editor.getString(R.string.workshop_max_items_message)));
    }

    @Test
    public void buildIsOfferedOnlyWhenTwoItemsHaveScans() throws Exception {
        AppHost host = new AppHost();
        host.signIn("items-build-rule@example.com", true);
        CollectionModel one = MiniApplets.create("One scanned", "Apple", "Lemon", "Pear");
        // Three scans of a single item still leave build disabled, because what counts is how many
        // items have scans, not how many scans there are.
        MiniApplets.record(one, "Apple", 0.3, 3);
        CollectionModel two = MiniApplets.create("Two scanned", "Apple", "Lemon", "Pear");
        MiniApplets.record(two, "Apple", 0.3, 1);
        MiniApplets.record(two, "Pear", 0.6, 1);

        assertFalse(MiniApplets.openEditor(host, one).findViewById(R.id.btnCreateModel).isEnabled());
        host.back();
        assertTrue(MiniApplets.openEditor(host, two).findViewById(R.id.btnCreateModel).isEnabled());
    }

    @Test
    public void buildPollsTheModelJobEveryThreeSecondsUntilItCompletesOrFails() throws Exception {
        AppHost host = new AppHost();
        host.signIn("items-poll@example.com", true);
        CollectionModel fruit = MiniApplets.create("Fruit", "Apple", "Lemon");
        MiniApplets.record(fruit, "Apple", 0.3, 1);
        MiniApplets.record(fruit, "Lemon", 0.8, 1);
        ItemsEditorActivity editor = MiniApplets.openEditor(host, fruit);
        ViewFlipper flipper = editor.findViewById(R.id.viewSwitcher);
        // With 2, the server answers running for the first two checks and completed on the third.
        AppHost.server().setModelBuildChecks(2);
        try {
            host.click(R.id.btnCreateModel);
            assertEquals(1, flipper.getDisplayedChild()); // creating: the first check found it running
            // Checks fall at 0 s, 3 s and 6 s: at 2.9 s no model exists yet, and after 200 ms more
            // the second check has run and still finds the job running.
            host.settle(2900);
            assertEquals(0, MiniApplets.models(fruit).length);
            host.settle(200); // the second check, still running
            assertEquals(1, flipper.getDisplayedChild());
            host.settle(3000); // the third: completed
            assertEquals(2, flipper.getDisplayedChild());
            assertEquals(1, MiniApplets.models(fruit).length);
        } finally {
            // Resetting to 0 in finally keeps later builds from being held as running.
            AppHost.server().setModelBuildChecks(0);
        }
        host.back();

        // A job that fails (the other item's scan was deleted on another phone meanwhile).
        CollectionModel tea = MiniApplets.create("Tea", "Green", "Black");
        MiniApplets.record(tea, "Green", 0.3, 1);
        MiniApplets.record(tea, "Black", 0.8, 1);
        editor = MiniApplets.openEditor(host, tea);
        // The record at index 1 is deleted after the editor has opened, so the editor still offers
        // build while the server's job fails.
        MiniApplets.API.deleteRecord(RuntimeEnvironment.getApplication(), MiniApplets.records(tea).getRecords().get(1).getId());
        host.click(R.id.btnCreateModel);
        host.settle(100);
        assertTrue(host.screenText().contains(editor.getString(R.string.failed_to_build_applet_title)));
        // After the failure the flipper is back on child 0 and no model was saved.
        assertEquals(0, ((ViewFlipper) editor.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        assertEquals(0, MiniApplets.models(tea).length);
    }
}
