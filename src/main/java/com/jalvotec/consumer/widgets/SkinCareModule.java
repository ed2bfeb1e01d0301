/*
 * A debug-drawer module that edits two Prefs settings: a checkbox for showing the skin-care table
 * and a text field for the skin-care internal name. Each change is written to Prefs as it happens.
 * onCreateView binds the views, so it must run before onStart or onRefreshView, which reload the
 * name from Prefs.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import io.palaima.debugdrawer.module.DrawerModule;

public class SkinCareModule implements DrawerModule {
    private final Context context;
    private final Prefs prefs;
    private CheckBox checkBox;
    private EditText internalName;

    public SkinCareModule(Context context) {
        this.context = context;

        prefs = new Prefs(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout skinCareModule = (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_skin_care, container, false);

        checkBox = skinCareModule.findViewById(R.id.checkbox);
        // The checkbox starts from the stored value, and each toggle is written straight back.
        checkBox.setChecked(prefs.getSkinCareShowTable());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setSkinCareShowTable(isChecked);
            }
        });

        internalName = skinCareModule.findViewById(R.id.internalName);
        internalName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Stores the whole text after every edit, so an emptied field saves an empty
                // string.
                prefs.setSkinCareInternalName(internalName.getText().toString());
            }
        });

        return skinCareModule;
    }

    @Override
    public void onRefreshView() {
        // Setting the text fires the watcher above, which writes the same value back to Prefs.
        internalName.setText(prefs.getSkinCareInternalName());
    }

    @Override
    public void onStart() {
        internalName.setText(prefs.getSkinCareInternalName());
    }

    @Override
    public void onStop() {

    }

}
