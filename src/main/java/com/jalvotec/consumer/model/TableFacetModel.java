package com.jalvotec.consumer.model;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.List;

/**
 * A table of result rows (the "TableFacet" and "FoodTableFacet" types). The two portion-size
 * fields are string resource ids: the name of the default portion entry and the unit symbol shown
 * after each portion size. They default to grams; liquids' feeds switch them to the ml pair. The
 * rows stay null until set.
 */
public class TableFacetModel extends FacetModel {

    private List<TableItemModel> tableItems;
    private String tableAsterisks;
    private int portionSizeDefault = R.string.results_grams;
    private int portionSizeResult = R.string.result_grams_symbol;

    public TableFacetModel() {
        setType("TableFacet");
    }

    public List<TableItemModel> getTableItems() {
        return tableItems;
    }

    public void setTableItems(List<TableItemModel> tableItems) {
        this.tableItems = tableItems;
    }

    public String getTableAsterisks() {
        return tableAsterisks;
    }

    public void setTableAsterisks(String tableAsterisks) {
        this.tableAsterisks = tableAsterisks;
    }

    public int getPortionSizeDefault() {
        return portionSizeDefault;
    }

    public void setPortionSizeDefault(int portionSizeDefault) {
        this.portionSizeDefault = portionSizeDefault;
    }

    public int getPortionSizeResult() {
        return portionSizeResult;
    }

    public void setPortionSizeResult(int portionSizeResult) {
        this.portionSizeResult = portionSizeResult;
    }

    /**
     * Each row is keyed by its name.
     */
    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        if (tableItems == null) {
            return;
        }
        for (TableItemModel item : tableItems) {
            event.setValue(item.getName(), item.getValue());
        }
    }
}
