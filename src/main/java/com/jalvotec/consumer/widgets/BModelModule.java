/*
 * Shows a debug drawer switch that mirrors the boolean "B model" flag kept in Prefs. Toggling the
 * switch writes the flag through the listener, while onCreateView, onRefreshView and onStart read
 * the flag back into the switch, so the preference is the one source of truth. onCreateView must
 * run before the other hooks, because they use the switch it assigns.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import io.palaima.debugdrawer.module.DrawerModule;

public class BModelModule implements DrawerModule {
    private final Context context;
    private final Prefs prefs;

    private Switch bModelSwitch;

    public BModelModule(Context context) {
        this.context = context;
        prefs = new Prefs(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_b_model, container, false);
        bModelSwitch = (Switch) view.findViewById(R.id.b_model_switch);
        // The listener is attached before the initial setChecked below. If the stored flag differs
        // from the layout's default state, that call fires the listener and writes the same value
        // back to Prefs.
        bModelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setBModel(isChecked);
            }
        });
        bModelSwitch.setChecked(prefs.isBModel());

        return view;
    }

    @Override
    public void onRefreshView() {
        bModelSwitch.setChecked(prefs.isBModel());
    }

    @Override
    public void onStart() {
        bModelSwitch.setChecked(prefs.isBModel());
    }

    @Override
    public void onStop() {

    }
}
