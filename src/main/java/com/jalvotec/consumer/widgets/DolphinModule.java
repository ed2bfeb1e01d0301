/*
 * Backs a debug drawer panel that edits three scan settings held in Prefs: a scan count, a title
 * filter and an algorithm picked from a spinner. onCreateView inflates the layout and wires
 * listeners that write each edit to Prefs at once, while onStart and onRefreshView copy the stored
 * values back into the views. Those two methods use the view fields set in onCreateView, so it
 * must have run first. Rebuilding the spinner and calling setText pass through the same listeners,
 * so restoring the views can write values back to Prefs.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import io.palaima.debugdrawer.module.DrawerModule;

import java.util.ArrayList;
import java.util.List;

public class DolphinModule implements DrawerModule {
    /**
     * Used to build a new spinner adapter each time buildAlgo runs.
     */
    private final Context context;
    private final Prefs prefs;

    private EditText numberOfScans;
    private EditText titleContains;
    private Spinner algo;

    public DolphinModule(Context context) {
        this.context = context;
        this.prefs = new Prefs(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout dolphinModule = (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_dolphin, container, false);

        algo = ((Spinner) dolphinModule.findViewById(R.id.algo));
        // The listener is attached before buildAlgo, so a selection the spinner reports for the
        // new adapter is saved to Prefs as the chosen algorithm.
        algo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is read from whichever adapter is current when the event arrives;
                // buildAlgo replaces the adapter, but the labels stay the same.
                prefs.setDolphinAlgo((String) algo.getAdapter().getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        buildAlgo();

        numberOfScans = (EditText) dolphinModule.findViewById(R.id.dolphin_scan_count);

        numberOfScans.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is skipped, so clearing the field keeps the last saved count. Text
                // that is not a valid int is skipped the same way.
                if (!StringUtils.isEmpty(numberOfScans.getText().toString())) {
                    try {
                        prefs.setDolphinNumberOfScans(Integer.valueOf(numberOfScans.getText().toString()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        });

        titleContains = ((EditText) dolphinModule.findViewById(R.id.dolphinTitle));

        titleContains.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty title is never saved, so clearing the field leaves the last stored
                // title in Prefs.
                if (!StringUtils.isEmpty(titleContains.getText().toString())) {
                    prefs.setDolphinTitleContains(titleContains.getText().toString());
                }
            }
        });

        return dolphinModule;
    }

    @Override
    public void onStart() {
        // setText fires the TextWatcher above, which parses the count back and stores the same
        // number again.
        numberOfScans.setText(String.valueOf(prefs.getDolphinNumberOfScans()));
        titleContains.setText(prefs.getDolphinTitleContains());
        buildAlgo();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRefreshView() {
        numberOfScans.setText(String.valueOf(prefs.getDolphinNumberOfScans()));
        titleContains.setText(prefs.getDolphinTitleContains());
        buildAlgo();
    }

    /**
     * Rebuilds the spinner with the fixed labels "Median" and "Average" and selects the stored
     * one. A stored "Average" gives index 1, and that item is selected; null or any other text
     * gives -1, so setSelection is skipped.
     */
    private void buildAlgo() {
        List<String> algosKeys = new ArrayList<>();
        algosKeys.add("Median");
        algosKeys.add("Average");

        int selectedAlgoIndex = algosKeys.indexOf(prefs.getDolphinAlgo());

        ArrayAdapter<String> algoAdapter =
                new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, algosKeys);
        algoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        algo.setAdapter(algoAdapter);

        if (selectedAlgoIndex >= 0){
            algo.setSelection(selectedAlgoIndex);
        }
    }
}
