/*
 * Checks that FacetFactory.getFacetView maps each facet model the app builds to its view class,
 * using a real HelpActivity from Robolectric as the context. Before any view is built, a feed with
 * a portion size is stored in the Repository under "feed" for that activity. The cases table pairs
 * each model with its expected view class, and the loop compares the class of the view that is
 * built. Question facets and null give no view.
 */
package com.jalvotec.consumer.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.HelpActivity;
import com.jalvotec.consumer.model.BestResultsFacetModel;
import com.jalvotec.consumer.model.BodyFatRMRFacetModel;
import com.jalvotec.consumer.model.BodyFatWeightFacetModel;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.GaugeFacetModel;
import com.jalvotec.consumer.model.QuestionFacetModel;
import com.jalvotec.consumer.model.ScaleFacetModel;
import com.jalvotec.consumer.model.ScanHistoryFacetModel;
import com.jalvotec.consumer.model.SkincareErrorFacetModel;
import com.jalvotec.consumer.model.SkincareSkinConditionFacetModel;
import com.jalvotec.consumer.model.SkincareSkinTypeResultModel;
import com.jalvotec.consumer.model.TableFacetModel;
import com.jalvotec.consumer.model.WidgetPortionSizeModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.widgets.BestResultsFacetView;
import com.jalvotec.consumer.widgets.BodyFatRMRFacetView;
import com.jalvotec.consumer.widgets.BodyFatWeightFacetView;
import com.jalvotec.consumer.widgets.ErrorFacetView;
import com.jalvotec.consumer.widgets.GaugeFacetView;
import com.jalvotec.consumer.widgets.OutlierErrorFacetView;
import com.jalvotec.consumer.widgets.ScaleFacetView;
import com.jalvotec.consumer.widgets.ScanHistoryFacetView;
import com.jalvotec.consumer.widgets.SkincareErrorFacet;
import com.jalvotec.consumer.widgets.SkincareSkinConditionFacet;
import com.jalvotec.consumer.widgets.SkincareSkinTypeFacet;
import com.jalvotec.consumer.widgets.TableFacetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacetFactoryTest {

    private static ErrorFacetModel error(String type) {
        ErrorFacetModel model = new ErrorFacetModel();
        model.setErrorType(type);
        return model;
    }

    /** The facets that the app builds itself (manipulators, results) each get the view that shows them. */
    @Test
    public void eachFacetTheAppBuildsGetsItsView() {
        // setup() runs the activity's lifecycle through to resumed, so views are built against a
        // live activity.
        BaseActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        FeedModel feed = new FeedModel();
        feed.setPortionSize(new WidgetPortionSizeModel());
        Repository.getInstance().set(activity, "feed", feed);
        TableFacetModel food = new TableFacetModel();
        // A table whose type is FoodTableFacet still expects TableFacetView, the same as a plain
        // table.
        food.setType("FoodTableFacet");
        // Error models share one class, so the view is chosen by errorType: "outlier" and
        // "novelty" both expect OutlierErrorFacetView, while "low_signal" expects ErrorFacetView.
        Object[][] cases = {
                {new ScaleFacetModel(), ScaleFacetView.class},
                {new BodyFatWeightFacetModel(), BodyFatWeightFacetView.class},
                {new BodyFatRMRFacetModel(), BodyFatRMRFacetView.class},
                {new GaugeFacetModel(), GaugeFacetView.class},
                {new BestResultsFacetModel(), BestResultsFacetView.class},
                {new ScanHistoryFacetModel(), ScanHistoryFacetView.class},
                {new SkincareSkinTypeResultModel(), SkincareSkinTypeFacet.class},
                {new SkincareSkinConditionFacetModel(), SkincareSkinConditionFacet.class},
                {new SkincareErrorFacetModel(), SkincareErrorFacet.class},
                {new TableFacetModel(), TableFacetView.class},
                {food, TableFacetView.class},
                {error("outlier"), OutlierErrorFacetView.class},
                {error("novelty"), OutlierErrorFacetView.class},
                {error("low_signal"), ErrorFacetView.class}};
        for (Object[] c : cases) {
            FacetModel model = (FacetModel) c[0];
            // The model type is the failure message, so a mismatch names the case. A null view
            // would throw on getClass() instead of failing the assertion.
            assertEquals(model.getType(), c[1], FacetFactory.getFacetView(activity, model).getClass());
        }
        // The results screen builds the question view itself.
        assertNull(FacetFactory.getFacetView(activity, new QuestionFacetModel()));
        // A null model gives a null view rather than an exception.
        assertNull(FacetFactory.getFacetView(activity, null));
    }
}
