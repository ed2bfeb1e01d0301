// Stand-in for the crash service's Fabric: with() only logs which kits the app starts.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
