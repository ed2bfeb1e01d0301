/*
 * Debug drawer module with a text field that edits the scan button title stored in Prefs. Each
 * keystroke saves the title, and start and refresh reload the field. isShowScanButton splits the
 * stored title on single spaces and returns true when any word appears, ignoring case, in a feed
 * display name.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import io.palaima.debugdrawer.module.DrawerModule;

public class ScanButtonModule implements DrawerModule {

    private final Context context;
    private final Prefs prefs;
    private EditText appletName;

    public ScanButtonModule(Context context) {
        this.context = context;
        prefs = new Prefs(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_scan_button, parent, false);
        appletName = (EditText) view.findViewById(R.id.appletName);
        appletName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves on every text change, so there is no separate confirm step.
                prefs.setScanButtonTitleName(appletName.getText().toString());
            }
        });

        return view;
    }

    @Override
    public void onRefreshView() {
        // Uses the field created in onCreateView, so that must run first.
        appletName.setText(prefs.getScanButtonTitleName());
    }

    @Override
    public void onStart() {
       appletName.setText(prefs.getScanButtonTitleName());
    }

    @Override
    public void onStop() {

    }

    public static boolean isShowScanButton(Context context, String feedDisplayName) {
        // Title "soil meat" with feed "Meat Grocery" matches "meat" and returns true. An empty
        // title, or doubled spaces, produces an empty word, which every feed name contains.
        String[] words = new Prefs(context).getScanButtonTitleName().split(" ");
        for (String word : words) {
            if (feedDisplayName.toLowerCase().contains(word.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

}
