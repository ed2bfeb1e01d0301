/*
 * Checks QuestionFacetView for a scan stored in ScanStorage, hosted in a launched HelpActivity. A
 * click with the item field empty must set an error on the field and store no novelty attribute. A
 * second view, built after an answer of "no" for "Rice" is stored, must show that answer finished.
 * Its item is read-only, the button and question are hidden, the "no" follow-up is shown and the
 * header reads as already scanned.
 */
package com.jalvotec.consumer.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.HelpActivity;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.QuestionFacetModel;
import com.jalvotec.consumer.model.ScanModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionFacetViewTest {

    private final AppHost host = new AppHost();

    /**
     * Stores a scan for the food-analyzer feed and takes its id from insertScan. The long row id
     * is narrowed to int, which the view and the attribute lookups then use.
     */
    private ScanModel storedScan(BaseActivity activity) {
        ScanModel scan = new ScanModel();
        scan.setFeedId("food-analyzer");
        scan.setStatus(3);
        scan.setDate("2020-01-01T10:00:00.000+0000");
        scan.setJson("{}");
        scan.setId((int) StorageManager.getStorage(activity, ScanStorage.class).insertScan(activity, scan));
        return scan;
    }

    /** No item typed: the field asks for one and nothing is sent or kept; a kept answer comes back finished. */
    @Test
    public void anEmptyItemIsRefusedAndAKeptAnswerIsShownFinished() {
        host.signIn("question@example.com", false);
        BaseActivity activity = host.launch(HelpActivity.class, null);
        ScanStorage storage = StorageManager.getStorage(activity, ScanStorage.class);
        ScanModel scan = storedScan(activity);
        QuestionFacetView view = new QuestionFacetView(activity, scan);
        view.setData(new QuestionFacetModel("record-1"));
        view.findViewById(R.id.materialButton).performClick();
        // Lets any work posted by the click run before the field error and the stored attributes
        // are checked.
        host.settle(0);
        assertNotNull(((EditText) view.findViewById(R.id.scannedItem)).getError());
        // An empty novelty attribute list shows that the refused click kept nothing for this scan.
        assertTrue(storage.getScanAttributes(activity, scan.getFeedId(), scan.getId(), "novelty").isEmpty());

        // The answer JSON is stored directly in the form the view is expected to read back: answer
        // "no" and item "Rice".
        storage.insertScanAttribute(activity, scan, "novelty", "{\"answer\":\"no\",\"item\":\"Rice\"}", false);
        // A new view is built over the same scan, so it picks up the stored answer rather than the
        // first view's empty state.
        view = new QuestionFacetView(activity, scan);
        view.setData(new QuestionFacetModel("record-1"));
        EditText item = (EditText) view.findViewById(R.id.scannedItem);
        assertEquals("Rice", item.getText().toString());
        assertFalse(item.isEnabled());
        assertEquals(View.GONE, view.findViewById(R.id.materialButton).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.question).getVisibility());
        // whatNo being visible follows from the stored answer being "no".
        assertEquals(View.VISIBLE, view.findViewById(R.id.whatNo).getVisibility());
        assertEquals(activity.getString(R.string.novelty_question_you_scanned), ((TextView) view.findViewById(R.id.itemHeader)).getText().toString());
    }
}
