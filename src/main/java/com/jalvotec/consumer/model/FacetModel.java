package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

/**
 * Base of every result facet. The type string names the facet (for example "TableFacet") and is
 * what FacetFactory switches on to pick the view. Facets travel inside FacetsModel through Intents,
 * so they stay Serializable through BaseModel.
 */
public abstract class FacetModel extends BaseModel {

    private String type;
    private String id;
    private String name;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds this facet's result values to a scan-result analytics event.
     */
    public abstract void applyResultBI(BaseAnalyticsEvent event);
}
