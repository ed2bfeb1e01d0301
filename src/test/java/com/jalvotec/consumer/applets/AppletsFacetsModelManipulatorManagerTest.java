/*
 * Checks how the applet manipulator manager rewrites a server estimation into the facets each
 * applet shows, running under Robolectric. Each test stores the user in Prefs and then stores a
 * scan through scan(). It builds a one-estimation answer with estimation() and passes both, with
 * an applet id, to manipulate. It then reads the returned facets by position. The second half of
 * the first test depends on the user model saved in Prefs, because its scan carries no weight of
 * its own.
 */
package com.jalvotec.consumer.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvotec.common.model.UserModel;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.BodyFatRMRFacetModel;
import com.jalvotec.consumer.model.BodyFatWeightFacetModel;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.GaugeFacetModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.ScaleFacetModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppletsFacetsModelManipulatorManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Storage is looked up by its class, and the scans inserted through it are the ones manipulate
     * later receives.
     */
    private final ScanStorage storage = StorageManager.getStorage(app, ScanStorage.class);
    private final AppletsFacetsModelManipulatorManager manager = AppletsFacetsModelManipulatorManager.getInstance();

    /** A stored scan of the feed with the given attributes (key, value pairs). */
    private ScanModel scan(String feedId, String... attributes) {
        // The attributes are read as flat key/value pairs, so "guest", "true", "weight", "70.5 KG"
        // becomes two attributes; an odd count would throw when attributes[i + 1] runs past the
        // end.
        ScanModel scan = new ScanModel();
        scan.setFeedId(feedId);
        scan.setDate(DateUtils.getNow());
        scan.setStatus(1);
        // The row id from the insert is cast from long to int and set on the scan before any
        // attribute is inserted, because insertScanAttribute is given this same scan object.
        scan.setId((int) storage.insertScan(app, scan));
        for (int i = 0; i < attributes.length; i += 2) {
            storage.insertScanAttribute(app, scan, attributes[i], attributes[i + 1], true);
        }
        return scan;
    }

    /** The server's answer as the app first reads it: one estimation. */
    private static FacetsModel estimation(String value) {
        EstimationAttributeModel attribute = new EstimationAttributeModel();
        // The attribute is always named body_fat, even when the helper is reused for the produce
        // and food applets below.
        attribute.setName("body_fat");
        attribute.setValue(value);
        MainEstimationAttributesFacetModel facet = new MainEstimationAttributesFacetModel();
        facet.getEstimationAttributeModels().add(attribute);
        FacetsModel facets = new FacetsModel();
        facets.add(facet);
        return facets;
    }

    @Test
    public void bodyFatBecomesScaleWeightAndRmrForTheScansPersonAndUnit() {
        new Prefs(app).setUserId("u1");
        UserModel user = new UserModel();
        user.setWeight("154");
        user.setWeightUnit("LBS");
        new Prefs(app).setUserModel(user);

        // A guest scan that carries "70.5 KG" gives three facets in the order scale, weight, RMR.
        // The scale and RMR both take 23.4 from the estimation string, and the weight and unit
        // come from the scan, not from the user's 154 LBS.
        FacetsModel guest = manager.manipulate(app, "body-fat-bmi", scan("bf", "guest", "true", "weight", "70.5 KG"), estimation("23.4"));
        assertEquals(3, guest.getFacets().size());
        ScaleFacetModel scale = (ScaleFacetModel) guest.getFacets().get(0);
        BodyFatWeightFacetModel weight = (BodyFatWeightFacetModel) guest.getFacets().get(1);
        BodyFatRMRFacetModel rmr = (BodyFatRMRFacetModel) guest.getFacets().get(2);
        assertEquals(23.4f, scale.getValue(), 0.001);
        assertTrue(scale.isGuest() && weight.isGuest() && rmr.isGuest());
        assertEquals(70.5f, weight.getWeight(), 0.001);
        assertTrue(weight.isKg() && rmr.isKg());
        assertEquals(23.4f, rmr.getFat(), 0.001);

        // Without a weight on the scan, the user's own weight and unit are used.
        FacetsModel regular = manager.manipulate(app, "body-fat-bmi", scan("bf"), estimation("18"));
        ScaleFacetModel regularScale = (ScaleFacetModel) regular.getFacets().get(0);
        BodyFatWeightFacetModel regularWeight = (BodyFatWeightFacetModel) regular.getFacets().get(1);
        assertFalse(regularScale.isGuest());
        assertEquals(154f, regularWeight.getWeight(), 0.001);
        assertFalse(regularWeight.isKg() || ((BodyFatRMRFacetModel) regular.getFacets().get(2)).isKg());
    }

    @Test
    public void produceChildrenGetAGaugeAndOtherAppletsKeepTheirFacets() {
        new Prefs(app).setUserId("u2");
        // A produce child applet turns the estimation "12.5" into a gauge facet with the value
        // 12.5 at position 0.
        FacetsModel produce = manager.manipulate(app, "mango-produce-child", scan("mango"), estimation("12.5"));
        assertEquals(12.5f, ((GaugeFacetModel) produce.getFacets().get(0)).getValue(), 0.001);

        FacetsModel food = estimation("300");
        // For food-analyzer, the first facet that comes back is the same object that went in, so
        // its facets are passed through untouched.
        assertSame(food.getFacets().get(0), manager.manipulate(app, "food-analyzer", scan("food"), food).getFacets().get(0));
        FacetsModel unsaved = estimation("20");
        // With a null scan, manipulate returns the very same FacetsModel instance and does not
        // build body-fat facets.
        assertSame(unsaved, manager.manipulate(app, "body-fat-bmi", null, unsaved));
    }
}
