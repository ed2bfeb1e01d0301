// Stand-in for the maker's common library: turns server JSON into models. It registers the
// common models' "_type" parsers with the GenericModelParser; the app's subclass adds its own in
// inflateGenericParser(). Field names are listed in CommonServerAPI's path table.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.model.FirmwareUpgradeResponseModel;
import com.jalvotec.android.common.model.GenericModelParser;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.common.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ModelParser {

    protected final Logger log = Logger.getLogger(getClass()).setLogLevel(1);

    protected GenericModelParser genericParser;

    public ModelParser(GenericModelParser genericParser) {
        this.genericParser = genericParser;
        inflateCommonParsers();
        inflateGenericParser();
    }

    /**
     * Registers the app's own parsers on genericParser.
     */
    public abstract void inflateGenericParser();

    public BaseModel parse(JSONObject json) throws ModelParserException {
        try {
            return genericParser.parse(json);
        } catch (JSONException e) {
            throw new ModelParserException("Bad JSON for _type " + (json != null ? json.optString("_type") : null), e);
        }
    }

    public BaseModel parse(String json) throws ModelParserException {
        if (json == null) {
            throw new ModelParserException("No JSON to parse");
        }
        try {
            return parse(new JSONObject(json));
        } catch (JSONException e) {
            throw new ModelParserException("Not a JSON object", e);
        }
    }

    private void inflateCommonParsers() {
        genericParser.addParser("User", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                return parseUser(j);
            }
        });
        genericParser.addParser("VersionStatus", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) {
                VersionStatusModel model = new VersionStatusModel();
                model.needToUpgrade = j.optBoolean("need_to_upgrade", false);
                model.supported = j.optBoolean("supported", true);
                model.lastReleased = str(j, "last_released");
                model.upgradePromotion = str(j, "upgrade_promotion");
                return model;
            }
        });
        genericParser.addParser("RolloutConfig", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) {
                RolloutConfigModel model = new RolloutConfigModel();
                JSONObject flags = j.optJSONObject("flags");
                if (flags != null) {
                    Iterator<String> keys = flags.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        model.flags.put(key, flags.optBoolean(key, false));
                    }
                }
                return model;
            }
        });
        genericParser.addParser("Job", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                JobStatusModel model = new JobStatusModel();
                String status = j.getString("status");
                try {
                    model.status = JobStatusModel.Status.valueOf(status);
                } catch (IllegalArgumentException e) {
                    throw new JSONException("Unknown job status " + status);
                }
                return model;
            }
        });
        genericParser.addParser("FirmwareUpgrade", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                FirmwareUpgradeModel model = new FirmwareUpgradeModel();
                model.setNeedUpgrade(j.optBoolean("need_upgrade", false));
                JSONObject files = j.optJSONObject("files");
                if (files != null) {
                    Iterator<String> names = files.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        try {
                            model.put(FirmwareFiles.valueOf(name), files.getString(name));
                        } catch (IllegalArgumentException e) {
                            throw new JSONException("Unknown firmware file " + name);
                        }
                    }
                }
                return model;
            }
        });
        genericParser.addParser("FirmwareChecksums", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) {
                return new FirmwareUpgradeResponseModel(j.optBoolean("update_completed", false));
            }
        });
        genericParser.addParser("DeviceAccessories", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) {
                DeviceAccessoriesModel model = new DeviceAccessoriesModel();
                model.deviceSerialNumber = str(j, "device_serial_number");
                model.coverSerialNumber = str(j, "cover_serial_number");
                model.solidHolderSerialNumber = str(j, "solid_holder_serial_number");
                return model;
            }
        });
        genericParser.addParser("ScioVersion", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) {
                ScioVersionModel model = new ScioVersionModel();
                model.scioVersion = str(j, "scio_version");
                return model;
            }
        });
        genericParser.addParser("DeviceCalibration", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) {
                DeviceCalibrationModel model = new DeviceCalibrationModel();
                model.valid = j.optBoolean("valid", false);
                return model;
            }
        });
        genericParser.addParser("Collections", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                CollectionsModel model = new CollectionsModel();
                for (JSONObject o : objects(j, "collections")) {
                    model.add(parseCollection(o));
                }
                return model;
            }
        });
        genericParser.addParser("Collection", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                return parseCollection(j);
            }
        });
        genericParser.addParser("CollectionAttribute", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                return parseAttribute(j);
            }
        });
        genericParser.addParser("Enum", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                EnumModel model = new EnumModel();
                model.id = j.getString("id");
                model.name = str(j, "name");
                for (JSONObject o : objects(j, "items")) {
                    EnumItemModel item = parseEnumItem(o);
                    if (item.enumId == null) {
                        item.enumId = model.id;
                    }
                    model.enumItemModels.add(item);
                }
                return model;
            }
        });
        genericParser.addParser("EnumItem", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                return parseEnumItem(j);
            }
        });
        genericParser.addParser("Records", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                RecordsModel model = new RecordsModel();
                for (JSONObject o : objects(j, "records")) {
                    model.add(parseRecord(o));
                }
                return model;
            }
        });
        genericParser.addParser("Record", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                return parseRecord(j);
            }
        });
        genericParser.addParser("Models", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                ModelsNameModel model = new ModelsNameModel();
                for (JSONObject o : objects(j, "models")) {
                    ModelNameModel name = new ModelNameModel();
                    name.modelId = o.getString("model_id");
                    model.records.add(name);
                }
                return model;
            }
        });
        genericParser.addParser("CreateModel", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                CreateModelModel model = new CreateModelModel();
                model.jobId = j.getString("job_id");
                return model;
            }
        });
        genericParser.addParser("TestModelResult", new GenericModelParser.ParseMethod<BaseModel>() {
            public BaseModel parse(GenericModelParser parser, JSONObject j) throws JSONException {
                TestModelResultModel model = new TestModelResultModel();
                model.spectrum = j.isNull("spectrum") ? null : JSONUtils.toFloatArr(j.getJSONArray("spectrum"));
                for (JSONObject o : objects(j, "models")) {
                    ModelResultModel result = new ModelResultModel();
                    result.value = str(o, "value");
                    model.modelsResultModel.models.add(result);
                }
                return model;
            }
        });
    }

    private static UserModel parseUser(JSONObject j) throws JSONException {
        UserModel user = new UserModel();
        user.id = j.getString("id");
        user.firstName = str(j, "first_name");
        user.lastName = str(j, "last_name");
        user.status = str(j, "status");
        user.type = str(j, "type");
        user.hasNeedToChangePassword = j.optBoolean("need_to_change_password", false);
        user.internalUser = j.optBoolean("is_internal", false);
        user.automationUser = j.optBoolean("is_automation", false);
        user.birthday = str(j, "birthday");
        user.gender = str(j, "gender");
        user.height = str(j, "height");
        user.heightUnit = str(j, "height_unit");
        user.weight = str(j, "weight");
        user.weightUnit = str(j, "weight_unit");

        JSONObject org = j.optJSONObject("organization");
        if (org != null) {
            OrganizationModel organization = new OrganizationModel();
            organization.organization = str(org, "name");
            organization.internalName = str(org, "internal_name");
            organization.siteUrl = str(org, "site_url");
            organization.logo = str(org, "logo");
            organization.b2b = org.optBoolean("is_b2b", false);
            user.organizationModel = organization;
            user.organization = organization.organization;
            user.organizationInternalName = organization.internalName;
        }

        JSONObject locations = j.optJSONObject("locations");
        if (locations != null) {
            Iterator<String> fields = locations.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                List<LocationModel> list = new ArrayList<>();
                for (JSONObject o : objects(locations, field)) {
                    LocationModel location = new LocationModel();
                    location.id = o.getString("id");
                    location.field = field;
                    location.plant = str(o, "plant");
                    list.add(location);
                }
                user.getLocations().put(field, list);
            }
        }
        return user;
    }

    private static CollectionModel parseCollection(JSONObject j) throws JSONException {
        CollectionModel model = new CollectionModel();
        model.id = j.getString("id");
        model.name = str(j, "name");
        model.photoUrl = str(j, "photo_url");
        model.numberOfModels = j.optInt("number_of_models", 0);
        model.sampleCount = j.optInt("sample_count", 0);
        model.recordCount = j.optInt("record_count", 0);
        for (JSONObject o : objects(j, "attributes")) {
            model.attributes.add(parseAttribute(o));
        }
        return model;
    }

    private static CollectionAttributeModel parseAttribute(JSONObject j) throws JSONException {
        CollectionAttributeModel model = new CollectionAttributeModel();
        model.id = j.getString("id");
        model.name = str(j, "name");
        model.type = str(j, "type");
        model.enumId = str(j, "enum_id");
        model.mandatory = j.optBoolean("is_mandatory", false);
        model.groupable = j.optBoolean("is_groupable", false);
        return model;
    }

    private static EnumItemModel parseEnumItem(JSONObject j) throws JSONException {
        EnumItemModel model = new EnumItemModel();
        model.id = j.getString("id");
        model.enumId = str(j, "enum_id");
        model.name = str(j, "name");
        model.photo = str(j, "photo");
        return model;
    }

    private static RecordModel parseRecord(JSONObject j) throws JSONException {
        RecordModel record = new RecordModel();
        record.id = j.getString("id");
        record.collectionId = str(j, "collection_id");
        record.batchId = str(j, "batch_id");
        record.internalName = str(j, "internal_name");
        record.spectrum = j.isNull("spectrum") ? null : JSONUtils.toFloatArr(j.getJSONArray("spectrum"));
        JSONObject wavelengths = j.optJSONObject("wavelengths");
        if (wavelengths != null) {
            WaveLengthModel waveLength = new WaveLengthModel();
            waveLength.start = (float) wavelengths.optDouble("start", 0);
            waveLength.steps = (float) wavelengths.optDouble("steps", 1);
            record.waveLengths = waveLength;
        }
        String firstValue = null;
        for (JSONObject o : objects(j, "attributes")) {
            RecordAttributeModel attribute = new RecordAttributeModel();
            attribute.collectionAttributeId = o.getString("collection_attribute_id");
            attribute.value = str(o, "value");
            if (firstValue == null) {
                firstValue = attribute.value;
            }
            record.addAttribute(attribute);
        }
        String sampleName = str(j, "sample_name");
        record.sampleName = sampleName != null ? sampleName : (firstValue != null ? firstValue : "");
        return record;
    }

    /** The value as text, or null when the key is missing or JSON null. */
    private static String str(JSONObject j, String key) {
        return j.isNull(key) ? null : String.valueOf(j.opt(key));
    }

    /** The objects of an optional array. */
    private static List<JSONObject> objects(JSONObject j, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = j.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }
}
