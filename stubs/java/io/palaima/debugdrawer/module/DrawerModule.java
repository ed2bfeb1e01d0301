// Stand-in for the debug drawer's DrawerModule: one section of the debug drawer, with its view
// and lifecycle.
package io.palaima.debugdrawer.module;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface DrawerModule {

    View onCreateView(LayoutInflater inflater, ViewGroup parent);

    void onRefreshView();

    void onStart();

    void onStop();
}
