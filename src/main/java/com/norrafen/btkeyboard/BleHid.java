/*
 * Makes the phone act as a Bluetooth LE keyboard. start() checks the adapter, the advertise
 * permission and advertising support, then opens a GATT server with a HID service and a Device
 * Information service and advertises the HID service UUID. The server callback records one
 * connected host and which of the two input characteristics that host has subscribed to through
 * its CCCD. sendReport() notifies the subscribed characteristic and returns false when nothing is
 * subscribed. Reads are answered from stored values with offset support, and of all writes only
 * Protocol Mode is stored. stop() resets every field so start() can run again.
 */
package com.norrafen.btkeyboard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.UUID;

/**
 * BLE HID-over-GATT keyboard peripheral.
 *
 * Makes the phone appear as a Bluetooth LE keyboard (HID service 0x1812).
 */
public class BleHid {

    /**
     * On a successful start onReady can arrive twice: once from start() after the services are
     * added, and again when the advertiser reports success.
     */
    public interface Callback {
        void onReady();                 // GATT server set up or advertising started
        void onConnected(String name);  // host connected
        void onDisconnected();          // host disconnected
        void onError(String reason);    // bluetooth / permission / advertising / gatt failure
    }

    /**
     * Holds the application context, so the peripheral does not keep a caller's Activity alive.
     */
    private final Context ctx;
    private final Callback callback;

    private BluetoothGattServer server;
    private BluetoothLeAdvertiser advertiser;

    /**
     * The only device that sendReport notifies; set on connect and again when a CCCD write enables
     * notifications, cleared when that same address disconnects or by stop().
     */
    private BluetoothDevice host;
    private BluetoothGattCharacteristic inputReport;   // input report (ID 1)
    private BluetoothGattCharacteristic bootInput;     // boot keyboard input 0x2A22
    /**
     * Set from CCCD writes and reset on every connect and matching disconnect, so a new host must
     * subscribe again before any report goes out.
     */
    private boolean notifyEnabled;
    private boolean bootNotifyEnabled;
    /**
     * Set only once both services are added, so a start() that fails an earlier check can be
     * retried.
     */
    private boolean started;

    public BleHid(Context ctx, Callback callback) {
        this.ctx = ctx.getApplicationContext();
        this.callback = callback;
    }

    // ------------------------------------------------------------------
    // UUIDs
    // ------------------------------------------------------------------
    private static UUID uuid16(int v) {
        // Expands a 16-bit assigned number into the Bluetooth base UUID; %04x pads to four
        // lowercase hex digits, so 0x1812 becomes 00001812-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", v));
    }

    private static final UUID HID_SERVICE          = uuid16(0x1812);
    private static final UUID DIS_SERVICE          = uuid16(0x180a);

    private static final UUID HID_INFORMATION      = uuid16(0x2A4A);
    private static final UUID REPORT_MAP           = uuid16(0x2A4B);
    private static final UUID HID_CONTROL_POINT    = uuid16(0x2A4C);
    private static final UUID REPORT               = uuid16(0x2A4D);
    private static final UUID PROTOCOL_MODE        = uuid16(0x2A4E);
    private static final UUID BOOT_KEYBOARD_INPUT  = uuid16(0x2A22);
    private static final UUID BOOT_KEYBOARD_OUTPUT = uuid16(0x2A32);

    private static final UUID REPORT_REFERENCE     = uuid16(0x2908);
    private static final UUID CCCD                 = uuid16(0x2902);

    private static final UUID MANUFACTURER         = uuid16(0x2A29);
    private static final UUID PNP_ID               = uuid16(0x2A50);

    /** HidKeyboard's boot-keyboard descriptor with Report ID 1, which the Report References name. */
    private static final byte[] REPORT_MAP_DATA = withReportId(HidKeyboard.REPORT_DESCRIPTOR);

    /**
     * Returns a map two bytes longer than the input: bytes 0-5 are copied unchanged, 0x85 0x01
     * (Report ID item, value 1) go at 6-7, and descriptor byte 6 onward lands at 8 onward. The
     * input must have at least six bytes or arraycopy throws.
     */
    private static byte[] withReportId(byte[] descriptor) {
        byte[] map = new byte[descriptor.length + 2];
        // Report ID 1 goes right after Usage Page, Usage and Collection (Application).
        System.arraycopy(descriptor, 0, map, 0, 6);
        map[6] = (byte) 0x85;
        map[7] = 0x01;
        System.arraycopy(descriptor, 6, map, 8, descriptor.length - 6);
        return map;
    }

    /**
     * Eight zero bytes in the boot keyboard layout (modifier byte, reserved byte, six key codes),
     * meaning no key pressed; it initialises both input characteristics and is sent when a host
     * subscribes.
     */
    private static final byte[] EMPTY_REPORT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    // ------------------------------------------------------------------

    private boolean canAdvertise() {
        // Below Android 12 there is no BLUETOOTH_ADVERTISE runtime permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only tells whether a host is recorded; the host may not have subscribed yet, in which case
     * sendReport still returns false.
     */
    public boolean isConnected() {
        return host != null && server != null;
    }

    /** Opens the GATT server and starts advertising. Idempotent. */
    public void start() {
        if (started) return;
        BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = mgr == null ? null : mgr.getAdapter();
        // Checks run in this order, and each failure reports its own reason string and returns
        // with started still false.
        if (adapter == null || !adapter.isEnabled()) {
            callback.onError("no-bluetooth");
            return;
        }
        if (!canAdvertise()) {
            callback.onError("no-permission");
            return;
        }
        if (!adapter.isMultipleAdvertisementSupported()) {
            callback.onError("no-ble-advertising");
            return;
        }
        advertiser = adapter.getBluetoothLeAdvertiser();
        // serverCallback answers every request through the server field, so this field must be set
        // before requests arrive.
        server = mgr.openGattServer(ctx, serverCallback);
        if (server == null || advertiser == null) {
            callback.onError("no-gatt");
            return;
        }
        // Removes any services already on the server before the two services are added.
        server.clearServices();
        server.addService(buildHidService());
        server.addService(buildDeviceInfoService());
        // Readiness is signalled before advertising starts; the advertising outcome arrives later
        // through advertiseCallback.
        started = true;
        callback.onReady();
        startAdvertising(adapter);
    }

    private BluetoothGattService buildHidService() {
        BluetoothGattService hid =
                new BluetoothGattService(HID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic information = new BluetoothGattCharacteristic(
                HID_INFORMATION,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // bcdHID is stored little-endian, so 0x11 0x01 reads as 0x0111; the last byte is the flags
        // field.
        information.setValue(new byte[]{0x11, 0x01, 0x00, 0x02}); // bcdHID 1.11, country 0, normally connectable
        hid.addCharacteristic(information);

        BluetoothGattCharacteristic reportMap = new BluetoothGattCharacteristic(
                REPORT_MAP,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        reportMap.setValue(REPORT_MAP_DATA);
        hid.addCharacteristic(reportMap);

        // Writes to the control point are acknowledged but never stored.
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(
                HID_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        hid.addCharacteristic(controlPoint);

        // Input Report (ID 1) with CCCD for notifications.
        inputReport = new BluetoothGattCharacteristic(
                REPORT,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        inputReport.setValue(EMPTY_REPORT);
        // The input and output reports share the REPORT UUID; hosts tell them apart by this
        // descriptor's second byte, 1 for input and 2 for output.
        BluetoothGattDescriptor inRef = new BluetoothGattDescriptor(
                REPORT_REFERENCE,
                BluetoothGattDescriptor.PERMISSION_READ);
        inRef.setValue(new byte[]{0x01, 0x01}); // Report ID 1, Input
        inputReport.addDescriptor(inRef);
        // Writable so the host can subscribe; onDescriptorWriteRequest maps writes here to
        // notifyEnabled.
        BluetoothGattDescriptor inCccd = new BluetoothGattDescriptor(
                CCCD,
                BluetoothGattDescriptor.PERMISSION_READ
                        | BluetoothGattDescriptor.PERMISSION_WRITE);
        inputReport.addDescriptor(inCccd);
        hid.addCharacteristic(inputReport);

        // Output Report (ID 1).
        BluetoothGattCharacteristic outReport = new BluetoothGattCharacteristic(
                REPORT,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Host writes are acknowledged but not stored, so reads keep returning this single zero
        // byte.
        outReport.setValue(new byte[]{0x00});
        BluetoothGattDescriptor outRef = new BluetoothGattDescriptor(
                REPORT_REFERENCE,
                BluetoothGattDescriptor.PERMISSION_READ);
        outRef.setValue(new byte[]{0x01, 0x02}); // Report ID 1, Output
        outReport.addDescriptor(outRef);
        hid.addCharacteristic(outReport);

        // Protocol Mode: Report Protocol (1).
        BluetoothGattCharacteristic protocolMode = new BluetoothGattCharacteristic(
                PROTOCOL_MODE,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // A host write of a new mode is stored by the write handler, but sendReport does not read
        // it; it chooses a characteristic by subscription flags alone.
        protocolMode.setValue(new byte[]{0x01});
        hid.addCharacteristic(protocolMode);

        // Boot Keyboard Input Report with CCCD.
        bootInput = new BluetoothGattCharacteristic(
                BOOT_KEYBOARD_INPUT,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        bootInput.setValue(EMPTY_REPORT);
        BluetoothGattDescriptor bootCccd = new BluetoothGattDescriptor(
                CCCD,
                BluetoothGattDescriptor.PERMISSION_READ
                        | BluetoothGattDescriptor.PERMISSION_WRITE);
        // Writes here set bootNotifyEnabled.
        bootInput.addDescriptor(bootCccd);
        hid.addCharacteristic(bootInput);

        // Boot Keyboard Output Report.
        BluetoothGattCharacteristic bootOutput = new BluetoothGattCharacteristic(
                BOOT_KEYBOARD_OUTPUT,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Like the output report, writes here are acknowledged and dropped.
        bootOutput.setValue(new byte[]{0x00});
        hid.addCharacteristic(bootOutput);

        return hid;
    }

    private BluetoothGattService buildDeviceInfoService() {
        BluetoothGattService dis =
                new BluetoothGattService(DIS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic manufacturer = new BluetoothGattCharacteristic(
                MANUFACTURER,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Encoded with the platform default charset.
        manufacturer.setValue("ExampleMaker".getBytes());
        dis.addCharacteristic(manufacturer);

        BluetoothGattCharacteristic pnp = new BluetoothGattCharacteristic(
                PNP_ID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The first byte is the vendor-ID source and the three 16-bit fields that follow are
        // little-endian, so 0x01 0x00 is 1.
        pnp.setValue(new byte[]{0x02, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00}); // USB vendor 0, product 1, version 1
        dis.addCharacteristic(pnp);

        return dis;
    }

    private void startAdvertising(BluetoothAdapter adapter) {
        // A timeout of 0 means no time limit, so advertising lasts until stop() and is connectable
        // so a host can open the GATT link.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build();

        // Both the advertisement and the scan response carry the device name and the HID service
        // UUID.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .addServiceUuid(new ParcelUuid(HID_SERVICE))
                .build();

        AdvertiseData scanResponse = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .addServiceUuid(new ParcelUuid(HID_SERVICE))
                .build();

        // Exceptions thrown directly by startAdvertising become "advertise-failed"; failures
        // reported later arrive with an error code through onStartFailure.
        try {
            advertiser.startAdvertising(settings, data, scanResponse, advertiseCallback);
        } catch (Exception e) {
            callback.onError("advertise-failed");
        }
    }

    /**
     * Passed to stopAdvertising in stop(), so it must be the same instance that was used to start.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            callback.onReady();
        }

        @Override
        public void onStartFailure(int errorCode) {
            callback.onError("advertise-failed:" + errorCode);
        }
    };

    /**
     * getName can return null or throw (for example without the connect permission on newer
     * Android); both cases fall back to the hardware address.
     */
    private String nameOf(BluetoothDevice device) {
        try {
            String n = device.getName();
            return n != null ? n : device.getAddress();
        } catch (Exception e) {
            return device.getAddress();
        }
    }

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Any connecting device becomes the host and clears both flags, replacing an earlier
            // host.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                host = device;
                notifyEnabled = false;
                bootNotifyEnabled = false;
                callback.onConnected(nameOf(device));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only a disconnect from the current host's address clears state, so another
                // device dropping leaves the active host in place.
                if (host != null && device != null && host.getAddress().equals(device.getAddress())) {
                    host = null;
                    notifyEnabled = false;
                    bootNotifyEnabled = false;
                    callback.onDisconnected();
                }
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // A characteristic with no stored value reads as one zero byte.
            if (value == null) value = new byte[]{0x00};
            // A long (blob) read asks for the value from offset on.
            value = Arrays.copyOfRange(value, Math.min(offset, value.length), value.length);
            // For a 65-byte value and offset 22, bytes 22 to 64 (43 bytes) are returned; an offset
            // at or past the end yields an empty array instead of an exception.
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            if (responseNeeded) {
                // Every write is acknowledged as successful before its target is examined,
                // whatever characteristic it hits.
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
            // Protocol Mode is the only characteristic whose written value is kept; empty or null
            // writes are ignored.
            if (characteristic.getUuid().equals(PROTOCOL_MODE) && value != null && value.length > 0) {
                characteristic.setValue(value);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
            byte[] value = descriptor.getValue();
            // CCCD writes are never stored on the descriptor, so a CCCD read takes this path and
            // reports 0x00 0x00, meaning notifications off.
            if (value == null) value = new byte[]{0x00, 0x00};
            // A long (blob) read asks for the value from offset on.
            value = Arrays.copyOfRange(value, Math.min(offset, value.length), value.length);
            // Offset is handled as in onCharacteristicReadRequest.
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
            if (responseNeeded) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
            // Only bit 0 (notifications) of the first byte counts: 01 00 enables and 00 00
            // disables, while 02 00 (indications only) counts as disabled. Values shorter than two
            // bytes are ignored.
            if (descriptor.getUuid().equals(CCCD) && value != null && value.length >= 2) {
                boolean enabled = (value[0] & 0x01) != 0;
                UUID charUuid = descriptor.getCharacteristic().getUuid();
                // Only the input report has a CCCD, so a REPORT match here always means the input
                // report.
                if (charUuid.equals(REPORT)) {
                    notifyEnabled = enabled;
                } else if (charUuid.equals(BOOT_KEYBOARD_INPUT)) {
                    bootNotifyEnabled = enabled;
                }
                if (enabled) {
                    // The writer becomes the host even without a connect event, and an
                    // all-released report is pushed through whichever characteristic is now
                    // subscribed.
                    host = device;
                    // Send an initial empty report.
                    sendReport(EMPTY_REPORT);
                }
            }
        }
    };

    /** Send a keyboard report to the connected host. Returns true if a notification was sent. */
    public boolean sendReport(byte[] data) {
        // Returns false before start(), after stop(), or with no host.
        if (server == null || host == null) return false;
        try {
            // When both characteristics are subscribed the report characteristic wins; the boot
            // input is used only when it alone is subscribed.
            if (notifyEnabled && inputReport != null) {
                // From API 33 the value is passed with the call and the stored value is left
                // unchanged; older versions must store it first because the notification sends the
                // stored value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    server.notifyCharacteristicChanged(host, inputReport, false, data);
                } else {
                    inputReport.setValue(data);
                    server.notifyCharacteristicChanged(host, inputReport, false);
                }
                // true is returned once the call is made, whatever notifyCharacteristicChanged
                // itself returns.
                return true;
            } else if (bootNotifyEnabled && bootInput != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    server.notifyCharacteristicChanged(host, bootInput, false, data);
                } else {
                    bootInput.setValue(data);
                    server.notifyCharacteristicChanged(host, bootInput, false);
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        // Reached when nothing is subscribed or a notify call throws.
        return false;
    }

    /** Stop advertising and close the GATT server. */
    public void stop() {
        // Each teardown step has its own try, so a failure while stopping advertising does not
        // prevent the server from closing.
        try {
            if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception ignored) {
        }
        try {
            if (server != null) {
                server.clearServices();
                server.close();
            }
        } catch (Exception ignored) {
        }
        // All fields are reset even if teardown threw, so the next start() builds a fresh server
        // and new characteristics.
        server = null;
        advertiser = null;
        host = null;
        notifyEnabled = false;
        bootNotifyEnabled = false;
        started = false;
    }
}
