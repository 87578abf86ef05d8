/*
 * Follows the keyboard's start from launch, through the screen's status and the service
 * notification. The tests cover registration, a missing HID profile, Bluetooth off, and recovery
 * once permissions are granted.
 */
package com.norrafen.btkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHidDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start: MainActivity, HidService and the states they show. */
public class StartTest extends HostTest {

    @Test public void launchStartsServiceWhoseNotificationAndScreenFollowTheKeyboard() {
        BluetoothHidDevice hid = hidStandIn();
        offerHid(hid);
        launch();
        // Before the registration callback, the notification and the screen show different texts:
        // checking and starting.
        assertEquals(app.getString(R.string.status_checking), notification());
        assertEquals(app.getString(R.string.status_starting), status());

        registerHid(hid).onAppStatusChanged(null, true);
        settle(0);
        assertEquals(app.getString(R.string.status_ready), notification());
        assertEquals(app.getString(R.string.status_ready), status());

        // A screen opened later shows the running keyboard's state.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new screen shows ready at once from its onCreate, without any state change from the
        // keyboard.
        assertEquals(app.getString(R.string.status_ready), status());
    }

    @Test public void withoutHidProfileStartEndsUnsupported() {
        launch();
        // With no HID proxy offered, unsupported appears only after fake time passes; 3500 ms is
        // enough here.
        settle(3500);
        assertEquals(app.getString(R.string.status_unsupported), notification());
        assertEquals(app.getString(R.string.status_unsupported), status());
    }

    @Test public void bluetoothOffShows() {
        shadowOf(adapter).setEnabled(false);
        launch();
        assertEquals(app.getString(R.string.status_bt_off), notification());
        assertEquals(app.getString(R.string.status_bt_off), status());
    }

    @Test public void grantingPermissionsRecoversFromNoPermission() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        BluetoothHidDevice hid = hidStandIn();
        offerHid(hid);
        launch();
        assertEquals(app.getString(R.string.status_no_perm), notification());
        assertEquals(app.getString(R.string.status_no_perm), status());
        // All four permissions are requested, in the order of PERMISSIONS.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Called directly, because Robolectric shows no permission dialog. It asks for the service
        // start that the next line runs.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[PERMISSIONS.length]);
        startRequestedService();
        // registerHid's exactly-once check also shows that the launch with permissions denied
        // never registered.
        registerHid(hid).onAppStatusChanged(null, true);
        settle(0);
        assertEquals(app.getString(R.string.status_ready), status());
    }
}
