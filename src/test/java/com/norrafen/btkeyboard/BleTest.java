/*
 * Drives BLE mode through the screen. The mode switch builds the GATT server. A simulated host
 * then connects, reads the report map from an offset and turns on input notifications. The test
 * checks that typing a character yields the reports notified to that host. Private fields of
 * HidKeyboard and of the framework's BluetoothGattServer are read and set by reflection, so these
 * tests depend on those field names. A second test checks that a device without
 * multiple-advertisement support shows BLE as unavailable on the screen and in the notification.
 */
package com.norrafen.btkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.IBluetoothGatt;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.util.ReflectionHelpers;

/** BLE mode: BleHid's HID-over-GATT service, started from MainActivity's mode switch. */
public class BleTest extends HostTest {

    /**
     * Widens a 16-bit number into the Bluetooth base UUID: 0x1812 gives
     * 00001812-0000-1000-8000-00805f9b34fb, and %04x keeps leading zeros and lowercase hex.
     */
    static UUID uuid16(int v) { return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", v)); }

    BluetoothGattServer server() {
        // Reaches the server through HidKeyboard's private ble field and then that object's server
        // field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(HidKeyboard.get(app), "ble"), "server");
    }

    @Test public void bleModeServesHidOverGattAndNotifiesTypedKeys() throws Exception {
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        launch();
        click(R.id.ble_mode);
        // The screen shows ready with no host yet, the server offers both services, and exactly
        // one advertising set has been requested.
        assertEquals(app.getString(R.string.status_ready), status());
        BluetoothGattServer server = server();
        BluetoothGattService hid = server.getService(uuid16(0x1812));
        assertNotNull(server.getService(uuid16(0x180A)));
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
        assertReportMap(hid.getCharacteristic(uuid16(0x2A4B)).getValue());
        assertArrayEquals(new byte[]{0x11, 0x01, 0x00, 0x02}, hid.getCharacteristic(uuid16(0x2A4A)).getValue());
        assertEquals(7, server.getService(uuid16(0x180A)).getCharacteristic(uuid16(0x2A50)).getValue().length);

        BluetoothDevice laptop = device("00:11:22:33:44:66", "Laptop");
        shadowOf(server).notifyConnection(laptop);
        settle(0);
        assertEquals(app.getString(R.string.status_connected, "Laptop"), status());

        // The Bluetooth stack behind the server: records the notifications sent to the host.
        IBluetoothGatt gatt = mock(IBluetoothGatt.class);
        // With mService replaced, the server's sendNotification calls reach the mock. mServerIf 1
        // is the interface id that eq(1) matches below.
        ReflectionHelpers.setField(server, "mService", gatt);
        ReflectionHelpers.setField(server, "mServerIf", 1);
        // A host reads the report map, longer than one response, in pieces from an offset on.
        BluetoothGattCharacteristic map = hid.getCharacteristic(uuid16(0x2A4B));
        // Request id 2 at offset 22: the single response must hold the map from byte 22 to its
        // end, so the server honours the offset instead of resending from the start.
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(laptop, 2, 22, map);
        assertArrayEquals(Arrays.copyOfRange(map.getValue(), 22, map.getValue().length), shadowOf(server).getResponses().get(0));
        BluetoothGattCharacteristic input = hid.getCharacteristic(uuid16(0x2A4D));   // the input report comes first
        BluetoothGattDescriptor cccd = input.getDescriptor(uuid16(0x2902));
        // Writing the enable value to the input report's CCCD subscribes the laptop to the input
        // report that the notifications below carry.
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(
                laptop, 1, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        ((EditText) activity.findViewById(R.id.text)).setText("A");
        click(R.id.type);
        settle(100);
        ArgumentCaptor<byte[]> sent = ArgumentCaptor.forClass(byte[].class);
        // Typing 'A' gives three notifications to the laptop's address: an all-zero report, then
        // the press with shift bit 0x02 and usage 0x04 (KeyMap gives {0x04, 1} for 'A'), then the
        // release.
        verify(gatt, times(3)).sendNotification(eq(1), eq(laptop.getAddress()), anyInt(), eq(false), sent.capture(), any());
        List<byte[]> reports = sent.getAllValues();
        assertArrayEquals(new byte[8], reports.get(0));
        assertArrayEquals(new byte[]{0x02, 0, 0x04, 0, 0, 0, 0, 0}, reports.get(1));
        assertArrayEquals(new byte[8], reports.get(2));
    }

    /** Walks the descriptor's short items: report ID 1 with an 8-byte input and a 1-byte output report. */
    static void assertReportMap(byte[] map) {
        // size and count persist from one main item to the next, so each Input or Output adds size
        // times count using the latest values seen.
        int size = 0, count = 0, id = 0, inputBits = 0, outputBits = 0;
        for (int i = 0; i < map.length; ) {
            // The low two bits code the data length, where 3 means 4 bytes; for example, prefix
            // 0x75 has length 1.
            int prefix = map[i] & 0xFF, len = (prefix & 3) == 3 ? 4 : prefix & 3, value = 0;
            // Data bytes are little-endian, with the last one shifted in first. Trace: 0x75 0x08
            // gives value 8 and tag 0x74, so size is 8; 0x95 0x08 sets count to 8; then 0x81 0x02
            // adds 64 input bits.
            for (int b = len; b > 0; b--) value = (value << 8) | (map[i + b] & 0xFF);
            // Masking with 0xFC drops the length bits and leaves the tag and type.
            switch (prefix & 0xFC) {
                case 0x74: size = value; break;
                case 0x94: count = value; break;
                case 0x84: id = value; break;
                case 0x80: inputBits += size * count; break;
                case 0x90: outputBits += size * count; break;
            }
            i += 1 + len;
        }
        assertEquals(1, id);
        // 64 input bits is the 8-byte report checked in the typing tests, and 8 output bits is one
        // byte.
        assertEquals(64, inputBits);
        assertEquals(8, outputBits);
    }

    @Test public void withoutAdvertisingBleModeIsUnavailable() {
        // Without multiple-advertisement support the switch still flips, but the keyboard reports
        // BLE unavailable on the screen and in the foreground notification.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        launch();
        click(R.id.ble_mode);
        assertEquals(app.getString(R.string.status_ble_unavailable), status());
        assertEquals(app.getString(R.string.status_ble_unavailable), notification());
    }
}
