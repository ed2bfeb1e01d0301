/*
 * Describes one entry of the app's feed, such as a widget, spectrometer, mini applet, title or
 * banner, with display text, images, status, badge, configuration maps and raw JSON strings for
 * its result facets and localized fields. setLocalizedFields parses the localized JSON into two
 * per-language maps, one of title and subtitle strings and one of Info about-pages. getTitle,
 * getSubtitle and getInfo read the language saved in Prefs under "selected.language" and fall back
 * to the base values for the first supported language or when no translation is found. The
 * result-facets string is kept unparsed here and read by FacetsModel.
 */
package com.jalvotec.consumer.model;

import android.content.Context;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedModel extends BaseModel {

    /**
     * Kind of entry; there is no default, so type stays null unless set or created by
     * createMiniAppletFeed.
     */
    public static enum Type {
        WIDGET,
        SPECTROMETER,
        MINI_APPLET,
        TITLE,
        WORKSHOP_BANNER;
    }

    public static enum Status {
        ACTIVE, // default
        COMING_SOON,
        BETA,
        BETA_MODEL;
    }

    public static enum Badge {
        DEMO,
        PREVIEW,
        NEW,
        NONE,
        BETA
    }

    private boolean isFeedFront;
    private String id;
    private String createdAt;
    private String updatedAt;

    private String title;
    private String subtitle;
    private WidgetPortionSizeModel portionSize;
    private String image;
    private String scanImageUrl;
    private String internalName;
    private int recordCount;
    private String lastRecordAt;
    private String theme;

    private int order;
    /**
     * Empty array, not null, by default.
     */
    private String[] attributeOrder = {};
    private Status status = Status.ACTIVE;
    private Badge badge = Badge.NONE;
    /**
     * items, childWidgets and the config maps have no setters; their getters return the collection
     * itself for callers to fill.
     */
    private List<String> items = new ArrayList<>();
    private boolean isCustom = false;
    private List<String> childWidgets = new ArrayList<>();
    private boolean isChildWidget = false;
    private Map<String, Map<String, String>> appletConfig = new HashMap<>();
    private Map<String, String> aggregateConfig = new HashMap<>();
    /**
     * Per-language Info entries built by setLocalizedFields; entries are added but never removed,
     * so an earlier call's entries survive a later one.
     */
    private Map<String, Info> localizedAbout = new HashMap<>();
    /**
     * Per-language title and subtitle strings; each setLocalizedFields call replaces the inner map
     * of every language key it contains.
     */
    private Map<String, Map<String, String>> localizedFieldsMap = new HashMap<>();
    private List<UserTaggingModel> _userTaggingModels = new ArrayList<>();

    private Info info;
    /**
     * Raw JSON array of facet templates, parsed by FacetsModel each time it is built with a reply.
     */
    private String resultFacets;
    /**
     * Raw JSON as last passed to setLocalizedFields, kept even when parsing fails.
     */
    private String localizedFields;
    private int sampleCount;

    private CollectionModel collectionModel;
    private Type type;

    public FeedModel() {
    }

    /**
     * Builds a mini-applet entry from a collection, copying its id, name and photo URL and keeping
     * the collection itself; the model argument must be non-null.
     */
    public static FeedModel createMiniAppletFeed(CollectionModel model) {
        FeedModel feedModel = new FeedModel();
        feedModel.setType(Type.MINI_APPLET);
        feedModel.setImage(model.getPhotoUrl());
        feedModel.setTitle(model.getName());
        feedModel.setInternalName("mini_applet");
        feedModel.setStatus(Status.ACTIVE);
        feedModel.setId(model.getId());
        feedModel.setCollectionModel(model);
        return feedModel;
    }

    public String getResultFacets() {
        return resultFacets;
    }

    public void setResultFacets(String resultFacets) {
        this.resultFacets = resultFacets;
    }

    public String getLocalizedFields() {
        return localizedFields;
    }

    public void setLocalizedFields(String localizedFields) {
        this.localizedFields = localizedFields;
        // Empty input leaves both localized maps as they were.
        if (StringUtils.isEmpty(localizedFields)) {
            return;
        }
        try {
            // Expects an object keyed by language, each value holding optional about, title and
            // subtitle entries.
            JSONObject localized = new JSONObject(localizedFields);
            if (localized != null && localized.length() > 0) {
                Iterator<String> iterator = localized.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Created before the value is checked, so a language whose entry is not an
                    // object still gets an empty map, and getTitle then falls back to the base
                    // title.
                    getLocalizedFieldsMap().put(key, new HashMap<String, String>());
                    JSONObject languageObject = localized.optJSONObject(key);
                    if (languageObject == null) {
                        Crashlytics.logException(new JSONException("Localized entry is not an object: " + key));
                        continue;
                    }
                    // isNull is true for a missing key as well as a JSON null, so absent parts are
                    // skipped quietly.
                    if (!languageObject.isNull("about")) {
                        try {
                            JSONObject aboutObject = languageObject.getJSONObject("about");
                            if (aboutObject != null && aboutObject.length() > 0) {
                                Map<String, Info> infos = new HashMap<>();
                                // An about object without a template is ignored; one with a
                                // template must also have fields, or getJSONArray throws and the
                                // inner catch drops only this about entry.
                                if (aboutObject.has("template")) {
                                    Info info = new Info();
                                    info.template = aboutObject.optString("template", null);
                                    info.fields = new ArrayList<>();
                                    JSONArray fieldsArray = aboutObject.getJSONArray("fields");
                                    for (int i = 0; i < fieldsArray.length(); i++) {
                                        // Each field is a two-element array whose second element
                                        // is kept, the reverse of asJsonString; for example
                                        // [["0","Sweet"],["1","g"]] gives ["Sweet","g"].
                                        info.fields.add(fieldsArray.getJSONArray(i).getString(1));
                                    }
                                    // Stored under the language key, so getInfo can find it by the
                                    // selected language.
                                    infos.put(key, info);

                                }
                                getLocalizedAbout().putAll(infos);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                    // Title and subtitle are read outside the about try block, so a bad about
                    // object does not stop them; an exception here goes to the outer catch and
                    // ends the loop, leaving later languages unparsed.
                    if (!languageObject.isNull("subtitle")) {
                        getLocalizedFieldsMap().get(key).put("subtitle", languageObject.getString("subtitle"));
                    }
                    if (!languageObject.isNull("title")) {
                        getLocalizedFieldsMap().get(key).put("title", languageObject.getString("title"));
                    }
                }
            }

        } catch (Exception e) {
            // Any parse failure is logged to Crashlytics and swallowed; the maps keep whatever was
            // added before it.
            Crashlytics.logException(e);
        }
    }

    public Map<String, Map<String, String>> getLocalizedFieldsMap() {
        return localizedFieldsMap;
    }

    public Map<String, Info> getLocalizedAbout() {
        return localizedAbout;
    }

    public Map<String, Map<String, String>> getAppletConfig() {
        return appletConfig;
    }

    public Map<String, String> getAggregateConfig() {
        return aggregateConfig;
    }

    public boolean isChildWidget() {
        return isChildWidget;
    }

    public void setChildWidget(boolean childWidget) {
        isChildWidget = childWidget;
    }

    public List<String> getChildWidgets() {
        return childWidgets;
    }

    public List<UserTaggingModel> getUserTaggingModels() {
        return _userTaggingModels;
    }

    public void setUserTaggingModels(List<UserTaggingModel> models) {
        _userTaggingModels = models;
    }

    /**
     * Checks only the base info, not a localized one; requires a non-empty template and at least
     * two fields.
     */
    public boolean hasInfo() {
        return info != null && !StringUtils.isEmpty(info.template) && info.fields != null && info.fields.size() >= 2;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }

    public List<String> getItems() {
        return items;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public CollectionModel getCollectionModel() {
        return collectionModel;
    }

    public void setCollectionModel(CollectionModel collectionModel) {
        this.collectionModel = collectionModel;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Badge getBadge() {
        return badge;
    }

    public void setBadge(Badge badge) {
        this.badge = badge;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(final String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A null context returns the base title without reading Prefs.
     */
    public String getTitle(Context context) {
        if (context == null) {
            return title;
        }
        // The first supported language is the default; for it the base title is used directly,
        // even if a localized map exists under that key.
        String selectedLanguage = new Prefs(context).get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
        if (selectedLanguage.equals(Global.SUPPORTED_LANGUAGES.get(0))) {
            return title;
        }
        Map<String, String> localizedMap = getLocalizedFieldsMap().get(selectedLanguage);
        // A language with no map, or with an empty title, falls back to the base title.
        if (localizedMap == null || StringUtils.isEmpty(localizedMap.get("title"))) {
            return title;
        }
        return localizedMap.get("title");
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Same lookup as getTitle, using the subtitle entry.
     */
    public String getSubtitle(Context context) {
        if (context == null) {
            return subtitle;
        }
        String selectedLanguage = new Prefs(context).get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
        if (selectedLanguage.equals(Global.SUPPORTED_LANGUAGES.get(0))) {
            return subtitle;
        }
        Map<String, String> localizedMap = getLocalizedFieldsMap().get(selectedLanguage);
        if (localizedMap == null || StringUtils.isEmpty(localizedMap.get("subtitle"))) {
            return subtitle;
        }
        return localizedMap.get("subtitle");
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getRecordCount() {
        return this.recordCount;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTheme() {
        return theme;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setScanImageUrl(String scanImageUrl) {
        this.scanImageUrl = scanImageUrl;
    }

    public String getScanImageUrl() {
        return scanImageUrl;
    }

    public void setPortionSize(WidgetPortionSizeModel portionSize) {
        this.portionSize = portionSize;
    }

    public WidgetPortionSizeModel getPortionSize() {
        return this.portionSize;
    }

    public boolean isFeedFront() {
        return isFeedFront;
    }

    public void setIsFeedFront(final boolean isFeedFront) {
        this.isFeedFront = isFeedFront;
    }

    /**
     * Returns null when no base info is set, even if localized about entries exist; otherwise
     * Info.get picks the localized version.
     */
    public Info getInfo(Context context) {
        return this.info != null ? this.info.get(context, this) : null;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    /**
     * Its fields are public and read directly by hasInfo and setLocalizedFields.
     */
    public static class Info implements Serializable {

        public String template;
        public List<String> fields;

        /**
         * Writes fields as [index, value] pairs, e.g. ["a","b"] becomes [["0","a"],["1","b"]], the
         * shape setLocalizedFields reads back; returns null on JSONException, while a null fields
         * list throws since only JSONException is caught.
         */
        public String asJsonString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("template", template);
                JSONArray fieldsArray = new JSONArray();
                for (int i = 0; i < fields.size(); i++) {
                    JSONArray item = new JSONArray();
                    item.put(String.valueOf(i));
                    item.put(fields.get(i));
                    fieldsArray.put(item);
                }
                jsonObject.put("fields", fieldsArray);
            } catch (JSONException e) {
                return null;
            }
            return jsonObject.toString();
        }

        /**
         * Looks up the translated Info in the given feed's localizedAbout map by the selected
         * language; a null context or feed, the default language, or no entry all return this
         * instance.
         */
        public Info get(Context context, FeedModel feedModel) {
            if (context == null || feedModel == null) {
                return this;
            }
            String selectedLanguage = new Prefs(context).get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
            if (selectedLanguage.equals(Global.SUPPORTED_LANGUAGES.get(0))) {
                return this;
            }
            Info localizedAbout = feedModel.getLocalizedAbout().get(selectedLanguage);
            if (localizedAbout == null) {
                return this;
            }
            return localizedAbout;
        }
    }
}
