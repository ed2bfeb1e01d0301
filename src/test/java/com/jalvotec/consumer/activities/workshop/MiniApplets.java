package com.jalvotec.consumer.activities.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.CollectionsModel;
import com.jalvotec.common.model.CreateModelModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.JobStatusModel;
import com.jalvotec.common.model.ModelsNameModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.serverapi.ServerAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Mini applets of the signed-in user made on the server through the app's own calls, as the
 * workshop screens make them, for tests that start from a collection that exists.
 */
public class MiniApplets {

    public static final ServerAPI API = new ServerAPI(ConsumerModelParser.getInstance());

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A collection with its enum and attribute, as CreateCollectionActivity makes it, and these items. */
    public static CollectionModel create(String name, String... items) {
        CollectionModel c = (CollectionModel) API.addCollection(app(), name, "", true, null, null, SimulatedSpectrometer.get().getDeviceId()).getModel();
        EnumModel e = new EnumModel();
        e.setName("Custom");
        e = (EnumModel) API.addEnum(app(), e).getModel();
        CollectionAttributeModel a = new CollectionAttributeModel();
        a.setName("MiniApplet");
        a.setType("Enumeration");
        a.setEnumId(e.getId());
        API.addAttribute(app(), c.getId(), a);
        for (String item : items) {
            API.addEnumItem(app(), c.getId(), e, item, null);
        }
        return get(c.getId());
    }

    /** The collection as the server lists it now, or null. */
    public static CollectionModel get(String id) {
        for (CollectionModel c : ((CollectionsModel) API.getCollections(app()).getModel()).getCollections()) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    public static RecordsModel records(CollectionModel c) {
        return (RecordsModel) API.getRecords(app(), c.getId()).getModel();
    }

    public static EnumModel items(CollectionModel c) {
        return (EnumModel) API.getEnum(app(), c.getAttributes().get(0).getEnumId()).getModel();
    }

    /** Device scans of a sample of this even reflectance, recorded as ItemEditorActivity records them. */
    public static void record(CollectionModel c, String item, double reflectance, int scans) throws Exception {
        SimulatedSpectrometer device = SimulatedSpectrometer.get();
        ScioDevicePreferences white = new ScioDevicePreferences(app());
        device.setSample(reflectance);
        try {
            for (int i = 0; i < scans; i++) {
                SimulatedSpectrometer.Measurement m = device.measure(false, false);
                JSONObject scan = new JSONObject().put("sample", m.sample).put("sample_dark", m.dark)
                        .put("sample_white", white.getWhiteReferenceSample()).put("sample_white_dark", white.getWhiteReferenceDarkSample())
                        .put("i2s_tag_config", device.getImage2SpecTag()).put("collection_id", c.getId())
                        .put("attributes", new JSONArray().put(new JSONObject()
                                .put("collection_attribute_id", c.getAttributes().get(0).getId()).put("value", item)));
                assertTrue(API.newRecord(app(), c.getId(), scan).isSuccess());
            }
        } finally {
            device.setSample(-1);
        }
    }

    /** Builds the collection's model and waits for its job to complete; returns the model's id. */
    public static String build(CollectionModel c) {
        CreateModelModel job = (CreateModelModel) API.createModel(app(), c.getId(), c.getAttributes().get(0).getId()).getModel();
        JobStatusModel.Status status = JobStatusModel.Status.queued;
        for (int i = 0; i < 100 && (status == JobStatusModel.Status.queued || status == JobStatusModel.Status.running); i++) {
            status = ((JobStatusModel) API.checkJob(app(), job.getJobId()).getModel()).getStatus();
        }
        assertEquals(JobStatusModel.Status.completed, status);
        return models(c)[0];
    }

    /** The ids of the collection's models on the server. */
    public static String[] models(CollectionModel c) {
        ModelsNameModel models = (ModelsNameModel) API.getModels(app(), c.getId()).getModel();
        String[] ids = new String[models.getRecords().size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = models.getRecords().get(i).getModelId();
        }
        return ids;
    }

    /** Opens the items editor on the collection as the workshop tab leaves the shared model for it. */
    public static ItemsEditorActivity openEditor(AppHost host, CollectionModel c) {
        WorkshopModel workshop = new WorkshopModel();
        workshop.setCollectionsModel((CollectionsModel) API.getCollections(app()).getModel());
        workshop.setCollectionModel(workshop.getCollectionsModel().getCollections().get(
                workshop.getCollectionsModel().getCollections().indexOf(c)));
        workshop.save(app());
        host.launch(ItemsEditorActivity.class, null);
        host.settle(1000);
        return (ItemsEditorActivity) host.top();
    }
}
