// Stand-in for the maker's common library: shares a file and a message through the system
// chooser and reports which app took it.
package com.jalvotec.common.widgets;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ShareHelper {

    public interface OnShareListener {
        /** shareApp is the package of the app the user chose (null if unknown). */
        void onShare(String shareApp);

        void onNotShare();
    }

    private static final String ACTION_CHOSEN = ".SHARE_TARGET_CHOSEN";

    /**
     * Shares file (through the FileProvider with the given authority; without one, only the
     * message goes) and message. The chooser runs for requestCode. The listener hears the chosen
     * app, or onNotShare when the user backs out or nothing can share.
     */
    public static void share(final Activity activity, String authority, int requestCode, File file, String message, final OnShareListener listener) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, message);
        send.setType("text/plain");
        if (file != null && file.exists()) {
            try {
                Uri uri = FileProvider.getUriForFile(activity, authority, file);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.setType(file.getName().endsWith(".png") ? "image/png" : "*/*");
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException noProvider) {
                // no FileProvider for this authority: share the message alone
            }
        }

        if (Build.VERSION.SDK_INT < 22) {
            try {
                activity.startActivityForResult(Intent.createChooser(send, null), requestCode);
                listener.onShare(null);
            } catch (RuntimeException e) {
                listener.onNotShare();
            }
            return;
        }

        final Application application = activity.getApplication();
        final String action = activity.getPackageName() + ACTION_CHOSEN;
        final String[] chosen = new String[1];
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
                chosen[0] = component != null ? component.getPackageName() : "";
            }
        };
        final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed != activity) {
                    return;
                }
                application.unregisterActivityLifecycleCallbacks(this);
                try {
                    application.unregisterReceiver(receiver);
                } catch (IllegalArgumentException ignored) {
                    // already gone
                }
                if (chosen[0] != null) {
                    listener.onShare(chosen[0].length() > 0 ? chosen[0] : null);
                } else {
                    listener.onNotShare();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    try {
                        application.unregisterReceiver(receiver);
                    } catch (IllegalArgumentException ignored) {
                        // already gone
                    }
                }
            }
        };

        Intent chosenIntent = new Intent(action).setPackage(activity.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent pending = PendingIntent.getBroadcast(activity, requestCode, chosenIntent, flags);
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, new IntentFilter(action));
        }
        try {
            activity.startActivityForResult(Intent.createChooser(send, null, pending.getIntentSender()), requestCode);
            application.registerActivityLifecycleCallbacks(callbacks);
        } catch (RuntimeException e) {
            application.unregisterReceiver(receiver);
            listener.onNotShare();
        }
    }
}
