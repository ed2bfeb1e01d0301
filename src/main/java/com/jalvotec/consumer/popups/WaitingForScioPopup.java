/*
 * Tells the user the device is not connected, naming the stored Bluetooth device, while a
 * light-coloured working animation runs; it is a message popup with its OK and cancel handlers
 * cleared and an X that only dismisses it.
 */
package com.jalvotec.consumer.popups;

import android.view.View;

import com.jalvotec.common.widgets.WorkingView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;

public class WaitingForScioPopup extends MessagePopup {

    public WaitingForScioPopup(BaseActivity activity, View relativeView) {
        super(activity, Type.OK, relativeView);

        // The stored device name is trimmed of surrounding whitespace before it is formatted into
        // the message.
        String errorMessage = activity.getString(R.string.error_device_sleep_not_connected_message, getPrefs().getBTDeviceName().trim());

        setTitle(R.string.error_device_not_connected_title);
        setMessage(errorMessage);

        setOkOnClick(null);
        setCancelOnClick(null);

        displayX();

        // display waiting animation
        setShowWorking(true);
        setWorkingAnimationCycleColor(WorkingView.CycleColor.LIGHT);
        startWorkingAnimation();

        addRequestDismissExtras("scioconnected");

        // set the X button
        viewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
