package com.jalvotec.consumer.activities.sciosettings;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverActivityTest {

    private final AppHost host = new AppHost();
    private final SimulatedSpectrometer device = SimulatedSpectrometer.get();

    @After
    public void putBack() {
        device.setPowerSaverSeconds(600);
    }

    /** Sets the timeout on the screen; returns what the screen then reads back from the device. */
    private String setMinutes(int minutes) {
        host.launch(PowerSaverActivity.class, null);
        host.settle(2000);
        ((SeekBar) host.top().findViewById(R.id.seek)).setProgress(minutes - 1);
        host.click(R.id.btnSetTimeout);
        host.settle(4000);
        host.launch(PowerSaverActivity.class, null);
        host.settle(2000);
        String shown = ((TextView) host.top().findViewById(R.id.timeout)).getText().toString();
        host.back();
        return shown;
    }

    /**
     * Minutes go to the device as seconds, a low byte under 15 raised to 15: a low byte of 128 or
     * more (3 minutes are 180 s) is left alone.
     */
    @Test
    public void minutesAreWrittenAsSecondsThatReadBackAsTheSameMinutes() {
        host.signIn("saver@example.com", true);

        assertEquals("1", setMinutes(1));
        assertEquals(60, device.getPowerSaverSeconds());
        assertEquals("3", setMinutes(3));
        assertEquals(180, device.getPowerSaverSeconds());
        assertEquals("64", setMinutes(64));
        assertEquals(64 * 60 + 15, device.getPowerSaverSeconds());
    }
}
