/*
 * Checks how FacetsManager turns a feed's facets into the one-line result text and the numeric
 * value used for sorting. A single facets model is grown step by step: a classification, then an
 * estimation, then a table, and finally an error. The test asks getResult again after each
 * addition to show which facet decides the text. The feed's applet config supplies the display
 * name, unit and rounding step for the calories parameter. A separate model checks that a gauge
 * supplies the value when the estimation value is empty.
 */
package com.jalvotec.consumer.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.model.ClassificationAttributeResultModel;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.GaugeFacetModel;
import com.jalvotec.consumer.model.MainClassificationAttributesFacetModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.TableFacetModel;
import com.jalvotec.consumer.model.TableItemModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacetsManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final FacetsManager manager = FacetsManager.getInstance();

    private static MainEstimationAttributesFacetModel estimation(String name, String value) {
        EstimationAttributeModel attribute = new EstimationAttributeModel();
        attribute.setName(name);
        attribute.setValue(value);
        MainEstimationAttributesFacetModel facet = new MainEstimationAttributesFacetModel();
        facet.getEstimationAttributeModels().add(attribute);
        return facet;
    }

    /** The one-line result that the scan log shows, and the value it sorts by. */
    @Test
    public void anErrorOutranksTheResultsAndATableOutranksTheEstimate() {
        FeedModel feed = new FeedModel();
        Map<String, String> parameters = new HashMap<>();
        // The parameter value is a JSON string: with it, "calories" shows as "Calories", gets
        // "kcal" appended, and with rounding_step 1, 326.4 becomes 326.
        parameters.put("calories", "{\"display_name\":\"Calories\",\"units_display\":\"kcal\",\"rounding_step\":1}");
        feed.getAppletConfig().put("parameters", parameters);

        ClassificationAttributeResultModel label = new ClassificationAttributeResultModel();
        label.setName("Oily");
        MainClassificationAttributesFacetModel classification = new MainClassificationAttributesFacetModel();
        classification.setType("MainClassificationAttributesFacet");
        classification.getClassificationAttributeModels().add(label);
        TableItemModel protein = new TableItemModel();
        protein.setName("protein");
        protein.setValue("17.4");
        TableFacetModel table = new TableFacetModel();
        table.setTableItems(Collections.singletonList(protein));
        GaugeFacetModel gauge = new GaugeFacetModel();
        gauge.setValue(12.5f);

        FacetsModel facets = new FacetsModel();
        facets.add(classification);
        // With only a classification present, the result is the label name followed by a trailing
        // space.
        assertEquals("Oily ", manager.getResult(app, feed, facets, null));
        facets.add(estimation("calories", "326.4"));
        assertEquals("Calories: 326kcal ", manager.getResult(app, feed, facets, null));
        facets.add(table);
        // Once a table is added, it decides the text: protein has no configured parameter, so its
        // raw name is shown and 17.4 appears as 17.
        assertEquals("protein: 17 ", manager.getResult(app, feed, facets, null));
        // The sort value still comes from the estimation and stays unrounded at 326.4, even though
        // the table now decides the text.
        assertEquals(326.4, manager.getEstimationValue(facets, null), 0.001);

        ErrorFacetModel error = new ErrorFacetModel();
        error.setErrorType("low_signal");
        facets.add(error);
        assertEquals(error, manager.getErrorFacet(facets));
        // When the error facet is passed in, the text becomes the weak-signal string for
        // "low_signal" and the estimation value becomes null.
        assertEquals(app.getString(R.string.result_error_weak_signal), manager.getResult(app, feed, facets, error));
        assertNull(manager.getEstimationValue(facets, error));

        FacetsModel gauged = new FacetsModel();
        // The estimation has an empty value, so the gauge's 12.5 supplies the sort value instead.
        gauged.add(estimation("brix", ""));
        gauged.add(gauge);
        assertEquals(12.5, manager.getEstimationValue(gauged, null), 0.001);
        gauge.setName("brix");
        // After the gauge is named, it also supplies the text, and 12.5 shows rounded up to 13.
        assertEquals("brix: 13 ", manager.getResult(app, feed, gauged, null));
    }
}
