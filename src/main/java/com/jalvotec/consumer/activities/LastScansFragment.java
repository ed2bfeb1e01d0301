/*
 * Shows a vertical list of scan rows, one for each ScanModel passed in the fragment arguments,
 * each followed by a divider. onCreate unpacks the theme, search term, scans and ranges from the
 * arguments. onCreateView inflates the layout and calls drawScanHistory, which builds a
 * LastScansFragmentRow for each scan, with that scan's attributes loaded from ScanStorage. The
 * built rows are kept so that activity results delivered to the fragment can be forwarded to each
 * of them.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.widgets.LastScansFragmentRow;

import java.util.ArrayList;
import java.util.List;

public class LastScansFragment extends Fragment {

    public static final int SORT_BY_DATE = 1;
    public static final int SORT_BY_BRIX_DESC = 2;

    private LinearLayout content;
    private String theme;
    private String searchTerm;
    private List<ScanModel> scanModels;

    private List<Range> rangeList = null;

    /**
     * Rows built by the latest drawScanHistory call, in display order. Forwarded activity results
     * go to these rows.
     */
    private List<LastScansFragmentRow> rows = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null, and "scans" must hold a List<ScanModel>, because
        // drawScanHistory iterates it with no null check. The casts are unchecked, so a wrong
        // element type surfaces only when an element is used.
        theme = getArguments().getString("theme");
        searchTerm = getArguments().getString("search");
        scanModels = (List<ScanModel>) getArguments().getSerializable("scans");
        rangeList = (List<Range>) getArguments().getSerializable("ranges");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_last_scans, container, false);
        content = ViewUtils.viewById(v, R.id.content);
        drawScanHistory(inflater);
        return v;
    }

    private void drawScanHistory(LayoutInflater inflater) {
        // Clearing the container and the row list together keeps the rows list matched to the
        // views on screen if the history is drawn again.
        content.removeAllViews();
        rows.clear();

        for (int i = 0; i < scanModels.size(); i++) {
            ScanModel scanModel = scanModels.get(i);

            // Attributes are loaded by feed id and scan id, with one storage query per row.
            List<ScanAttributeModel> models = StorageManager.getStorage(getActivity(), ScanStorage.class).getScanAttributes(getActivity(), scanModel.getFeedId(), scanModel.getId(), null);

            // The host activity must be a BaseActivity, or this cast throws ClassCastException.
            LastScansFragmentRow row = new LastScansFragmentRow.Builder()
                    .setActivity((BaseActivity) getActivity())
                    .setScanModel(scanModel)
                    .setFragment(this)
                    .setScanAttributeModels(models)
                    .setTheme(theme)
                    .setSearchTerm(searchTerm)
                    .setRangeList(rangeList)
                    .build();
            content.addView(row);
            rows.add(row);
            // Inflating with content as the root attaches the divider immediately after the row
            // just added.
            inflater.inflate(R.layout.tomato_scan_history_row_divider, content);
        }
        content.invalidate();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every row receives every result, whatever its request code, before the default fragment
        // handling runs.
        for (LastScansFragmentRow row : rows) {
            row.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
