/*
 * Test host: Robolectric's Bluetooth shadows with the adapter on and permissions granted, and a
 * Mockito stand-in for the classic HID Device profile, which Robolectric does not emulate.
 */
package com.norrafen.btkeyboard;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs every subclass under Robolectric, so Android classes and their shadows work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Listed in the order MainActivity.permissions() builds them on API 33 and up; StartTest
     * compares them with assertArrayEquals.
     */
    static final String[] PERMISSIONS = {
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS
    };

    Application app;
    BluetoothAdapter adapter;
    MainActivity activity;
    ServiceController<HidService> service;

    /**
     * Each test starts with Bluetooth on and every permission granted; tests change these before
     * launch() to reach other states.
     */
    @Before public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /**
     * HidKeyboard lives in a static instance field. Shutting it down and clearing that field keeps
     * any keyboard state from carrying into the next test.
     */
    @After public void dropKeyboard() {
        HidKeyboard.get(app).shutdown();
        ReflectionHelpers.setStaticField(HidKeyboard.class, "instance", null);
    }

    /** Launches MainActivity and runs the service start that it asked for, as the system would. */
    void launch() {
        // setup() runs onCreate through onResume. The service start that onCreate asks for is only
        // recorded, so the next line runs it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startRequestedService();
    }

    void startRequestedService() {
        Intent i = shadowOf(app).getNextStartedService();
        // The controller is built once per test, so a later start, such as after a permission
        // grant, reaches the same service's onStartCommand again.
        if (service == null) service = Robolectric.buildService(HidService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
        settle(0);
    }

    /** Lets ms of fake time pass, running the main looper and the keyboard's worker thread. */
    void settle(int ms) {
        // The keyboard posts its work to its own Handler's looper, which idling the main looper
        // does not run.
        Looper worker = ((Handler) ReflectionHelpers.getField(HidKeyboard.get(app), "worker")).getLooper();
        // Steps are 5 ms each: ms 0 makes one pass, and ms 100 makes 21 passes, 105 ms in all.
        // Each pass drains the worker and then advances the main looper, so work that one posts to
        // the other runs on a later pass.
        for (int t = 0; t <= ms; t += 5) {
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        // A last drain of both loopers runs whatever the final step made due.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String status() { return ((TextView) activity.findViewById(R.id.status)).getText().toString(); }

    String notification() {
        // Reads the content text of the last foreground notification. It needs launch() first,
        // because service is null before that.
        return shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText().toString();
    }

    /**
     * settle(0) runs what the click posted, so the views show its result by the time click
     * returns.
     */
    void click(int id) { activity.findViewById(id).performClick(); settle(0); }

    /** Hands a HID Device stand-in to getProfileProxy; returns the callback it was registered with. */
    BluetoothHidDevice.Callback registerHid(BluetoothHidDevice hid) {
        ArgumentCaptor<BluetoothHidDevice.Callback> cb = ArgumentCaptor.forClass(BluetoothHidDevice.Callback.class);
        // verify checks that registerApp was called exactly once; its fifth argument is the
        // callback the tests drive.
        verify(hid).registerApp(any(), any(), any(), any(), cb.capture());
        return cb.getValue();
    }

    static BluetoothHidDevice hidStandIn() {
        BluetoothHidDevice hid = mock(BluetoothHidDevice.class);
        // Accepting the registration leaves the keyboard waiting for onAppStatusChanged, which
        // tests send through registerHid's callback.
        when(hid.registerApp(any(), any(), any(), any(), any())).thenReturn(true);
        return hid;
    }

    /**
     * getProfileProxy for HID_DEVICE then hands back this mock. Without it, StartTest ends in the
     * unsupported state.
     */
    void offerHid(BluetoothHidDevice hid) { shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, hid); }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }
}
