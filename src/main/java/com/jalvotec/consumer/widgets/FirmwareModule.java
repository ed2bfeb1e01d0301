/*
 * Backs a debug drawer panel that edits firmware threshold settings in Prefs: a checkbox for the
 * set-thresholds flag, plus two float fields for the sample intensity threshold and its divisor.
 * onCreateView creates Prefs, fills each view from it, then attaches listeners that save each
 * valid edit. onStart and onRefreshView copy the stored values back into the views, and they
 * depend on onCreateView having set prefs and the view fields.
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

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import io.palaima.debugdrawer.module.DrawerModule;

public class FirmwareModule implements DrawerModule {
    private final Context context;
    private Prefs prefs;
    private CheckBox setThreshold;
    private EditText sample_intensity_threshold;
    private EditText sample_ambient_threshold_divisor;

    public FirmwareModule(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Prefs is created here rather than in the constructor, so prefs stays null until the
        // drawer first builds this view.
        prefs = new Prefs(context);
        LinearLayout module = (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_firmware, container, false);
        setThreshold = (CheckBox) module.findViewById(R.id.setThreshold);
        // The checked state is set before the listener is attached, so this first fill writes
        // nothing back.
        setThreshold.setChecked(prefs.isSetFirmwareThresholds());
        setThreshold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setFirmwareThresholds(isChecked);
            }
        });

        sample_intensity_threshold = ((EditText) module.findViewById(R.id.sample_intensity_threshold));
        // This field is filled before its watcher is added for the same reason; a stored 2.5f
        // shows as "2.5".
        sample_intensity_threshold.setText(String.valueOf(prefs.getFirmwareThresholdSampleIntensity()));
        sample_intensity_threshold.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Empty text is never saved, so clearing the field keeps the last stored
                // threshold.
                if (!StringUtils.isEmpty(sample_intensity_threshold.getText().toString())) {
                    try {
                        prefs.setFirmwareThresholdSampleIntensity(Float.valueOf(sample_intensity_threshold.getText().toString()));
                    } catch (NumberFormatException e) {
                        // Partial input such as "-" or "." keeps the last saved value.
                    }
                }
            }
        });

        sample_ambient_threshold_divisor = ((EditText) module.findViewById(R.id.sample_ambient_threshold_divisor));
        sample_ambient_threshold_divisor.setText(String.valueOf(prefs.getFirmwareThresholdSampleIntensityDivisor()));

        sample_ambient_threshold_divisor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // The same rule as the intensity field applies: only non-empty text that
                // Float.valueOf accepts, such as "4" or "0.5", is stored.
                if (!StringUtils.isEmpty(sample_ambient_threshold_divisor.getText().toString())) {
                    try {
                        prefs.setFirmwareThresholdSampleIntensityDivisor(Float.valueOf(sample_ambient_threshold_divisor.getText().toString()));
                    } catch (NumberFormatException e) {
                        // Partial input such as "-" or "." keeps the last saved value.
                    }
                }
            }
        });

        return module;
    }

    @Override
    public void onStart() {
        // Here the listeners are already attached. setChecked calls onCheckedChanged only if the
        // state changes, and each setText fires its watcher, which parses the text back and stores
        // the same float.
        setThreshold.setChecked(prefs.isSetFirmwareThresholds());
        sample_intensity_threshold.setText(String.valueOf(prefs.getFirmwareThresholdSampleIntensity()));
        sample_ambient_threshold_divisor.setText(String.valueOf(prefs.getFirmwareThresholdSampleIntensityDivisor()));
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRefreshView() {
        setThreshold.setChecked(prefs.isSetFirmwareThresholds());
        sample_intensity_threshold.setText(String.valueOf(prefs.getFirmwareThresholdSampleIntensity()));
        sample_ambient_threshold_divisor.setText(String.valueOf(prefs.getFirmwareThresholdSampleIntensityDivisor()));
    }
}
