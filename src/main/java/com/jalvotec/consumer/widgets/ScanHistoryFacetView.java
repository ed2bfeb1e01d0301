/*
 * Shows the scan history facet: one ScanHistoryFacetRow per scan with dividers between rows, plus
 * a "view all" link that opens ScanHistoryActivity with request code 1015. The range list used to
 * color each row's dot is picked from the feed type in setData. initFacet must run before setData,
 * since it creates the content container and the link. A search term is only stored and takes
 * effect the next time the rows are drawn. Activity results are forwarded to every row from the
 * latest draw.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.ScanHistoryActivity;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScanHistoryFacetModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.AnalyticsPrefs;

import java.util.ArrayList;
import java.util.List;

public class ScanHistoryFacetView extends BaseFacetView {

    private static final String TAG = "ScanHistoryFacetView";
    private LinearLayout content;
    private TextView viewAll;
    private ScanHistoryFacetModel scanHistoryFacetModel;
    private String searchTerm;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * Stays null, or keeps its earlier value, for feeds that are neither produce-selector children
     * nor body fat; rows then receive that list as it is.
     */
    private List<Range> rangeList = null;
    /**
     * Rows from the latest drawScanHistory, kept so that activity results can be forwarded to
     * them.
     */
    private List<ScanHistoryFacetRow> scanHistoryFacetRows = new ArrayList<>();

    public ScanHistoryFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        analyticsPrefs = new AnalyticsPrefs(context);

        inflate(getContext(), R.layout.view_scan_history, this);
        content = ViewUtils.viewById(this, R.id.content);
        viewAll = ViewUtils.viewById(this, R.id.viewAll);
        viewAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsPrefs.setProduceSelectorViewAllClicked(true);

                Intent i = new Intent(getActivity(), ScanHistoryActivity.class);
                // Passes the facet's scan model along; the result returns through the hosting
                // activity as request code 1015.
                i.putExtra("scan.model", scanHistoryFacetModel.getScanModel());
                getActivity().startActivityForResult(i, 1015);
                analyticsPrefs.setProduceSelectorViewAllClicked(true);
            }
        });

    }

    @Override
    public void setData(FacetModel facetModel) {
        scanHistoryFacetModel = (ScanHistoryFacetModel) facetModel;

        // INVISIBLE keeps the link's space in the layout when there are no more scans to show.
        if (!scanHistoryFacetModel.isHasMore()) {
            viewAll.setVisibility(INVISIBLE);
        } else {
            viewAll.setVisibility(VISIBLE);
        }

        FeedModel feedModel = (FeedModel) Repository.getInstance().get(getContext(), "feed");
        if (AppletsConstants.isProduceSelectorChild(feedModel.getInternalName())) {
            rangeList = AppletConfigurations.getFourValueRanges(getContext(), feedModel);
        } else if (AppletsConstants.isBodyFat(feedModel.getInternalName())) {
            ScanStorage storage = StorageManager.getStorage(getContext(), ScanStorage.class);
            // Age and gender come from the first stored attribute of each kind for the facet's
            // scan. Age is parsed as an integer, and any gender value other than exactly "MALE"
            // counts as not male.
            int age = Integer.valueOf(storage.getScanAttributes(getContext(), scanHistoryFacetModel.getScanModel().getFeedId(), scanHistoryFacetModel.getScanModel().getId(),
                    "age").get(0).getValue());
            String gender = storage.getScanAttributes(getContext(), scanHistoryFacetModel.getScanModel().getFeedId(), scanHistoryFacetModel.getScanModel().getId(),
                    "gender").get(0).getValue();

            rangeList = AppletConfigurations.BodyFat.getBodyFatRanges(getContext(), age, gender.equals("MALE"));

        }
        drawScanHistory(rangeList);

    }


    @Override
    public boolean isMainFacet() {
        return false;
    }

    private void drawScanHistory(List<Range> rangeList) {
        // Clearing both the views and the row list stops a redraw from duplicating rows and keeps
        // old rows from receiving results.
        content.removeAllViews();
        scanHistoryFacetRows.clear();

        List<ScanModel> scanModels = scanHistoryFacetModel.getScanModels();
        for (int i = 0; i < scanModels.size(); i++) {
            ScanModel scanModel = scanModels.get(i);
            ScanHistoryFacetRow scanHistoryFacetRow = new ScanHistoryFacetRow.Builder()
                    .setActivity(getActivity())
                    .setScanModel(scanModel)
                    .setTheme(getTheme(getActivity()))
                    .setSearchTerm(searchTerm)
                    .setRangeList(rangeList)
                    .build();
            content.addView(scanHistoryFacetRow);
            scanHistoryFacetRows.add(scanHistoryFacetRow);
            // Dividers go only between rows, so three scans get two dividers.
            if (i != scanModels.size() -1) {
                inflate(getContext(), R.layout.tomato_scan_history_row_divider, content);
            }
            invalidate();
        }
    }

    @Override
    public void onSearchTerm(String searchTerm) {
        // Existing rows keep their old highlight; the new term is applied only when setData draws
        // the rows again.
        this.searchTerm = searchTerm;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first; then each row checks the request code and scan
        // id itself.
        super.onActivityResult(requestCode, resultCode, data);
        for (ScanHistoryFacetRow row : scanHistoryFacetRows) {
            row.onActivityResult(requestCode, resultCode, data);
        }
    }

}
