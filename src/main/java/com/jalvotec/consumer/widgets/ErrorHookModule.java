/*
 * Backs a debug drawer panel with a spinner of error hook names from a string array resource; the
 * chosen name is stored in Prefs, and "None" clears it to null. onCreateView builds the adapter
 * and the listener. onStart and onRefreshView reselect the stored value by exact text match, so
 * they rely on the spinner and adapter created there.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import io.palaima.debugdrawer.module.DrawerModule;

public class ErrorHookModule implements DrawerModule {
    public static final String ERROR_HOOK_HEADER = "X-CP-Hooks";
    private final Context context;
    private final Prefs prefs;

    private Spinner spinner;
    private ArrayAdapter<CharSequence> adapter;

    public ErrorHookModule(Context context) {
        this.context = context;
        this.prefs = new Prefs(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout errorLayout = (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_error_hook, container, false);
        spinner = (Spinner) errorLayout.findViewById(R.id.spinner);

        adapter = ArrayAdapter.createFromResource(context, R.array.error_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items come from the string array, so the cast to String holds; the literal
                // "None" must match the array entry exactly to clear the hook.
                String errorValue = (String) adapter.getItem(position);
                if (errorValue.equals("None")) {
                    prefs.setErrorHook(null);
                } else {
                    prefs.setErrorHook(errorValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // This runs after the listener is attached, so restoring the stored hook can pass through
        // onItemSelected and save the same value again.
        spinner.setSelection(adapter.getPosition(prefs.getErrorHook()));
        return errorLayout;
    }

    @Override
    public void onStart() {
        spinner.setSelection(adapter.getPosition(prefs.getErrorHook()));
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRefreshView() {
        spinner.setSelection(adapter.getPosition(prefs.getErrorHook()));
    }
}
