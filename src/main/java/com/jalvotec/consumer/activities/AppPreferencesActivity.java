/*
 * Shows a sound switch set from getPrefs().isAllowSound(); each tap stores the switch's new state
 * and swaps the icon between the sound and mute drawables.
 */
package com.jalvotec.consumer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.jalvotec.consumer.R;

public class AppPreferencesActivity extends BaseScioAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_preferences);

        final Switch soundToggle = (Switch) viewById(R.id.soundToggle);

        soundToggle.setChecked(getPrefs().isAllowSound());

        setSoundsImage(soundToggle);
    }

    @Override
    public void clickHandler(View view) {
        int viewId = view.getId();

        switch (viewId) {
            case R.id.reset:

                break;
            case R.id.soundToggle:
                performSounds();
                break;
            default:
                super.clickHandler(view);
                break;

        }
    }

    /**
     * Picks the sound icon when the switch is on and the mute icon when it is off.
     */
    private void setSoundsImage(Switch soundToggle) {
        if (soundToggle.isChecked()) {
            viewById(R.id.imgSounds).setBackgroundResource(R.drawable.menu_icon_sounds);
        } else {
            viewById(R.id.imgSounds).setBackgroundResource(R.drawable.menu_icon_sounds_mute);
        }
    }

    private void performSounds() {
        final Switch soundToggle = (Switch) viewById(R.id.soundToggle);

        // The click has already flipped the switch, so its current state is the value to store.
        getPrefs().setAllowSound(soundToggle.isChecked());

        setSoundsImage(soundToggle);
    }
}
