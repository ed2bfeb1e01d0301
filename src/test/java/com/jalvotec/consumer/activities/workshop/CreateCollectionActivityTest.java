/*
 * Checks that the create-collection screen's add button stays disabled for an empty name and for
 * one made only of spaces, and becomes enabled once the name holds other characters, even with
 * spaces around them.
 */
package com.jalvotec.consumer.activities.workshop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateCollectionActivityTest {

    @Test
    public void saveIsOfferedOnlyForANameThatIsNotBlank() {
        AppHost host = new AppHost();
        host.signIn("create-blank@example.com", true);
        CreateCollectionActivity screen = host.launch(CreateCollectionActivity.class, null);
        // The same button view is read after each typed change, so the checks follow the screen
        // updating it as the text changes.
        View save = screen.findViewById(R.id.add);
        assertFalse(save.isEnabled());
        host.type(R.id.editText, "   ");
        assertFalse(save.isEnabled());
        host.type(R.id.editText, " Tea ");
        assertTrue(save.isEnabled());
    }
}
