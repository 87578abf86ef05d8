/*
 * Exercises MainActivity's buttons and device list in classic mode against a Mockito
 * BluetoothHidDevice, checking the exact reports sent and the profile calls made. register()
 * brings the keyboard to ready by capturing its registration callback and reporting the app as
 * registered. Tests then drive host connections through that same callback. Reports are 8 bytes:
 * the modifier bits, a zero byte, one usage, then zeros. In the typing test each press is followed
 * by RELEASE.
 */
package com.norrafen.btkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Collections;

import org.junit.Test;
import org.mockito.InOrder;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's controls in classic mode, with the HID Device profile stood in for. */
public class ControlsTest extends HostTest {
    static final byte[] RELEASE = new byte[8];

    /**
     * A new mock for each test, because JUnit builds a fresh instance for every test method.
     */
    BluetoothHidDevice hid = hidStandIn();
    BluetoothHidDevice.Callback callback;
    BluetoothDevice pc;

    void register() {
        offerHid(hid);
        launch();
        callback = registerHid(hid);
        // Reporting the app as registered moves the keyboard from starting to ready, as StartTest
        // shows.
        callback.onAppStatusChanged(null, true);
        settle(0);
    }

    /**
     * press(0x05, 0x4C) gives {5, 0, 0x4C, 0, 0, 0, 0, 0}; each cast keeps the low 8 bits.
     */
    static byte[] press(int modifiers, int usage) { return new byte[]{(byte) modifiers, 0, (byte) usage, 0, 0, 0, 0, 0}; }

    void bondPc() {
        pc = device("00:11:22:33:44:55", "PC");
        shadowOf(pc).setBondState(BluetoothDevice.BOND_BONDED);
        // The adapter lists PC as bonded, so PC heads the device list and tapping it connects
        // instead of pairing.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pc));
    }

    EditText text() { return activity.findViewById(R.id.text); }

    @Test public void textKeysAndCombosReachTheConnectedHost() {
        register();
        pc = device("00:11:22:33:44:55", "PC");
        callback.onConnectionStateChanged(pc, BluetoothHidDevice.STATE_CONNECTED);
        settle(0);
        assertEquals(app.getString(R.string.status_connected, "PC"), status());

        text().setText("aB");
        click(R.id.type);
        click(R.id.enter);
        click(R.id.ctrl_alt_del);
        // Four keystrokes, each followed by a 30 ms gap, queue one behind another. 400 ms of fake
        // time lets all of them run, and then the clearing of the text.
        settle(400);
        InOrder in = inOrder(hid);
        // 'a' is 0x04 with no shift and 'B' is 0x05 with shift 0x02. Enter is 0x28, and
        // Ctrl+Alt+Del is CTRL|ALT = 0x05 with 0x4C. InOrder proves each press is released before
        // the next press is sent.
        for (byte[] p : new byte[][]{press(0, 0x04), press(0x02, 0x05), press(0, 0x28), press(0x05, 0x4C)}) {
            in.verify(hid).sendReport(pc, 0, p);
            in.verify(hid).sendReport(pc, 0, RELEASE);
        }
        assertEquals("", text().getText().toString());
    }

    @Test public void withoutHostTypingIsDroppedAndStillFinishes() {
        register();
        text().setText("ab");
        click(R.id.type);
        settle(200);
        // With no host connected, no report of any shape is sent, yet the completion still runs
        // and empties the text field.
        verify(hid, never()).sendReport(any(), any(Integer.class), any());
        assertEquals("", text().getText().toString());
    }

    @Test public void deviceListJoinsBondedAndFoundAndTappingPairsOrConnects() {
        bondPc();
        register();

        Button scan = activity.findViewById(R.id.scan);
        click(R.id.scan);
        assertEquals(app.getString(R.string.stop_scan), scan.getText().toString());
        BluetoothDevice desk = device("AA:BB:CC:DD:EE:FF", "Desk");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, desk));
        // PC, already bonded, is found again. showDevices skips it, so the list has two rows, with
        // the bonded device first.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pc));
        settle(0);
        ListView list = activity.findViewById(R.id.devices);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("PC", list.getAdapter().getItem(0));
        assertEquals("Desk", list.getAdapter().getItem(1));

        // Row 0 is the bonded PC, so the tap connects at once.
        shadowOf(list).performItemClick(0);
        verify(hid).connect(pc);
        // Row 1 is the unbonded Desk: the tap shows connecting, but connect waits until the
        // bond-state broadcast reports BOND_BONDED.
        shadowOf(list).performItemClick(1);
        settle(0);
        assertEquals(app.getString(R.string.status_connecting, "Desk"), status());
        verify(hid, never()).connect(desk);
        shadowOf(desk).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, desk));
        settle(0);
        verify(hid).connect(desk);

        click(R.id.scan);
        assertEquals(app.getString(R.string.scan), scan.getText().toString());
    }

    @Test public void discoverableAsksTheSystem() {
        launch();
        click(R.id.discoverable);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, i.getAction());
        assertTrue(i.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0) > 0);
    }

    @Test public void modeSwitchTearsDownClassicAndPersists() {
        bondPc();
        register();
        click(R.id.ble_mode);
        // Leaving classic mode unregisters the HID app, and a tap on the bonded PC then makes no
        // classic connect.
        verify(hid).unregisterApp();
        shadowOf((ListView) activity.findViewById(R.id.devices)).performItemClick(0);
        verify(hid, never()).connect(pc);

        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("ble_mode", false));
        ReflectionHelpers.setStaticField(HidKeyboard.class, "instance", null);   // a new process
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fresh keyboard reads the mode back from the settings preferences, and the new
        // screen's switch shows it.
        assertEquals(HidKeyboard.MODE_BLE, HidKeyboard.get(app).getMode());
        assertTrue(((Switch) activity.findViewById(R.id.ble_mode)).isChecked());
    }
}
