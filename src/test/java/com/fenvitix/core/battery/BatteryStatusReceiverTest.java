/*
 * Checks that BatteryStatusReceiver registers at most one receiver for battery-changed broadcasts
 * on the application. It reads level and status from the sticky broadcast when it starts, and
 * keeps them updated from later broadcasts until it is stopped. Per the assertions, the status is
 * 1 for charging or full and 0 for discharging.
 */
package com.fenvitix.core.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class BatteryStatusReceiverTest {
    private final AndroidHost host = new AndroidHost();

    private static Intent battery(int level, int status) {
        // The receiver reads the raw "level" and "status" extras, so the intents carry only those
        // two.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("status", status);
    }

    /**
     * Counts receivers registered with the application that listen for ACTION_BATTERY_CHANGED. It
     * should be 1 after repeated starts and 0 after stops.
     */
    private long batteryReceivers() {
        return shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)).count();
    }

    @Test
    public void levelAndStateComeFromTheBatteryBroadcast() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        // The sticky broadcast is sent before the listener starts, so registration hands it back
        // at once and level 42 is known without waiting.
        host.app.sendStickyBroadcast(battery(42, BatteryManager.BATTERY_STATUS_CHARGING));

        BatteryStatusReceiver.startBatteryListener(host.main.get());
        BatteryStatusReceiver.startBatteryListener(host.main.get());
        // Starting again, or with a null context, must add no second receiver.
        BatteryStatusReceiver.startBatteryListener(null);
        AndroidHost.idle();
        assertEquals(1, batteryReceivers());
        assertEquals(42, BatteryStatusReceiver.getBatteryListenerLevel());
        assertEquals(1, BatteryStatusReceiver.getBatteryListenerStatus());

        host.app.sendBroadcast(battery(43, BatteryManager.BATTERY_STATUS_FULL));
        AndroidHost.idle();
        // FULL also reads as status 1, as CHARGING did.
        assertEquals(1, BatteryStatusReceiver.getBatteryListenerStatus());
        host.app.sendBroadcast(battery(41, BatteryManager.BATTERY_STATUS_DISCHARGING));
        AndroidHost.idle();
        assertEquals(41, BatteryStatusReceiver.getBatteryListenerLevel());
        assertEquals(0, BatteryStatusReceiver.getBatteryListenerStatus());

        BatteryStatusReceiver.stopBatteryListener(host.main.get());
        // A second stop, with no receiver left, must not throw.
        BatteryStatusReceiver.stopBatteryListener(host.main.get());
        assertEquals(0, batteryReceivers());
    }
}
