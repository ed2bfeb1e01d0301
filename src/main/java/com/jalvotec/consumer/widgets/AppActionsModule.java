/*
 * Supplies a debug drawer panel holding a single logout button. onCreateView inflates the panel
 * layout and wires the button to Utils.performLogout, using the Context given at construction
 * rather than the inflater's. The refresh, start and stop hooks do nothing, so the panel keeps no
 * state beyond the button reference.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Utils;

import io.palaima.debugdrawer.module.DrawerModule;

public class AppActionsModule implements DrawerModule {

    private final Context context;

    private Button logout;

    public AppActionsModule(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_app_actions, container, false);
        logout = (Button) view.findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performLogout(context);
            }
        });
        return view;
    }

    @Override
    public void onRefreshView() {

    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
