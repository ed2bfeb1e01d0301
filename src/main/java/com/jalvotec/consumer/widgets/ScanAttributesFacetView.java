/*
 * Lists a scan's "user_tagging" attributes as title/value rows and opens an editor when tapped.
 * setData takes the list from the scan model's attribute map and redraws. A tap starts
 * EditScanAttributeActivity with request code 1018. onActivityResult replaces that list's contents
 * with the returned attributes and redraws. Type 2 attributes hold a location id, shown as the
 * matching plant from the signed-in user's saved locations.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.model.LocationModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.EditScanAttributeActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.UserTaggingModel;
import com.jalvotec.consumer.utils.Prefs;

import java.util.List;
import java.util.Map;

public class ScanAttributesFacetView extends BaseFacetView {

    private ScanAttributesFacetModel _facetModel;
    private List<ScanAttributeModel> _scanAttributes;
    private LinearLayout container;

    public ScanAttributesFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.facet_scan_attributes, this);

        container = (LinearLayout) ViewUtils.viewById(this, R.id.scan_attribute_facet_root);
    }

    @Override
    public void setData(FacetModel facetModel) {
        _facetModel = (ScanAttributesFacetModel)facetModel;
        // This is the same list object held in the scan model's map, which is what lets
        // onActivityResult update it in place. When the key is absent, drawList is not called.
        _scanAttributes = (List) _facetModel.getScanModel().getAttributeModels().get("user_tagging");

        if (_scanAttributes != null) {
            this.drawList();
        }
    }

    private void drawList() {
        // Clears earlier rows so that redrawing after an edit does not duplicate them.
        container.removeAllViews();
        for (ScanAttributeModel scanAttr : _scanAttributes) {

            // Every item must be a UserTaggingModel, or the cast throws ClassCastException.
            UserTaggingModel userTaggingModel = (UserTaggingModel)scanAttr;

            // Attributes without a name produce no row at all.
            if (!StringUtils.isEmpty(userTaggingModel.getName())) {

                View v = inflate(getContext(), R.layout.facet_scan_attribute_item, null);
                TextView titleObj = (TextView) v.findViewById(R.id.scan_attribute_title);
                TextView scanValue = (TextView) v.findViewById(R.id.scan_attribute_value);

                if (userTaggingModel.getType() == 2) {

                    Prefs prefs = new Prefs(getActivity());
                    // For the organization with this internal name and at least one saved
                    // location, the title becomes "Plant" and a second "Field" row is added.
                    if ("corteva_corn".equals(prefs.getUserModel().getOrganizationModel().getInternalName()) && !prefs.getUserModel().getLocations().isEmpty()) {
                        String plant = "Plant";
                        titleObj.setText(plant);
                        Map<String, List<LocationModel>> test = prefs.getUserModel().getLocations();

                        // An empty value still shows both the Plant and Field rows, with no values
                        // filled in.
                        if (StringUtils.isEmpty(scanAttr.getValue())) {
                            container.addView(v);
                            View v1 = inflate(getContext(), R.layout.facet_scan_attribute_item, null);
                            TextView fiTitle = (TextView) v1.findViewById(R.id.scan_attribute_title);
                            fiTitle.setText("Field");
                            container.addView(v1);
                        }
                        // Searches every location group for the id. The break ends the search only
                        // within the current group.
                        for (List<LocationModel> models : test.values()) {
                            for (LocationModel model : models) {
                                if (model.getId().equals(scanAttr.getValue())) {
                                    scanValue.setText(model.getPlant());
                                    container.addView(v);

                                    View v1 = inflate(getContext(), R.layout.facet_scan_attribute_item, null);

                                    TextView fieldTitle = (TextView) v1.findViewById(R.id.scan_attribute_title);
                                    TextView fieldValue = (TextView) v1.findViewById(R.id.scan_attribute_value);

                                    fieldTitle.setText("Field");
                                    fieldValue.setText(model.getField());
                                    container.addView(v1);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Outside that case, a row with an empty value is shown blank. A non-empty
                        // value is shown only when a saved location with that id exists, and it is
                        // displayed as the location's plant.
                        titleObj.setText(userTaggingModel.getName());
                        Map<String, List<LocationModel>> test = prefs.getUserModel().getLocations();
                        if (StringUtils.isEmpty(scanAttr.getValue())) {
                            container.addView(v);
                        } else {
                            for (List<LocationModel> models : test.values()) {
                                for (LocationModel model : models) {
                                    if (model.getId().equals(scanAttr.getValue())) {
                                        scanValue.setText(model.getPlant());
                                        container.addView(v);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Non-location attributes show their stored value as is.
                    titleObj.setText(userTaggingModel.getName());
                    scanValue.setText(scanAttr.getValue());
                    container.addView(v);
                }
            }
        }

        container.setOnClickListener(new View.OnClickListener() {
            // Per listener, so it resets each time drawList attaches a new one.
            private long _lastClickedTime = 0;
            @Override
            public void onClick(View view) {
                // Taps within 1000 ms of the last accepted tap are ignored. elapsedRealtime keeps
                // counting regardless of wall-clock changes.
                if ((SystemClock.elapsedRealtime() - _lastClickedTime) < 1000) {
                    return;
                }

                _lastClickedTime = SystemClock.elapsedRealtime();

                if (_facetModel.getScanModel() != null) {
                    Intent intent = new Intent(getContext(), EditScanAttributeActivity.class);
                    intent.putExtra("scan.model", _facetModel.getScanModel());
                    getActivity().startActivityForResult(intent, 1018);
                }
            }
        });

        invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 1018 results that carry "scan.attributes". The result code is not
        // checked.
        if (requestCode == 1018 && data != null && data.getSerializableExtra("scan.attributes") != null) {

            // Refills the existing list rather than replacing it, then setData re-reads the list
            // and redraws.
            if (_facetModel.getScanModel().getAttributeModels().get("user_tagging") != null) {
                ((List) _facetModel.getScanModel().getAttributeModels().get("user_tagging")).clear();
                ((List) _facetModel.getScanModel().getAttributeModels().get("user_tagging")).addAll((List<ScanAttributeModel>) data.getSerializableExtra("scan.attributes"));
                setData(_facetModel);
            }
        }
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }

}
