/*
 * The app's screen. onCreate asks for the runtime permissions it lacks, starts HidService and
 * listens to the shared HidKeyboard; a permission answer starts the service again, so that a
 * missing-permission state recovers. Its controls switch the mode, make the phone discoverable,
 * scan, pair or connect a listed device, type text and send single keys and combos.
 */
package com.norrafen.btkeyboard;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements HidKeyboard.Listener {

    /** Status text for each HidKeyboard state, indexed by its STATE_ value. */
    private static final int[] STATUS = {
        R.string.status_no_bluetooth, R.string.status_bt_off, R.string.status_no_perm,
        R.string.status_unsupported, R.string.status_starting, R.string.status_ready,
        R.string.status_connecting, R.string.status_connected, R.string.status_disconnected,
        R.string.status_register_failed_short, R.string.status_ble_unavailable
    };
    /** Gap in ms after every typed character, key or combo. */
    private static final int GAP_MS = 30;
    private static final int DISCOVERABLE_SECONDS = 120;
    // Left-hand modifier bits of the report's first byte.
    private static final int CTRL = 0x01, ALT = 0x04;

    private HidKeyboard keyboard;
    private TextView status;
    private Button scan;
    private EditText text;
    private boolean scanning;
    private List<BluetoothDevice> bonded = new ArrayList<>();
    private List<BluetoothDevice> found = new ArrayList<>();
    /** Bonded devices, then found ones not bonded; row i of the list shows device i. */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> names;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        scan = findViewById(R.id.scan);
        text = findViewById(R.id.text);
        keyboard = HidKeyboard.get(this);
        keyboard.addListener(this);
        // A keyboard that registered before this screen opened reports no state until it changes.
        if (keyboard.isRegistered() && !keyboard.isConnected()) onState(HidKeyboard.STATE_READY, null);

        Switch ble = findViewById(R.id.ble_mode);
        ble.setChecked(keyboard.getMode() == HidKeyboard.MODE_BLE);
        ble.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                keyboard.setMode(on ? HidKeyboard.MODE_BLE : HidKeyboard.MODE_CLASSIC);
            }
        });
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.devices);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                keyboard.pair(devices.get(position));
            }
        });

        List<String> missing = new ArrayList<>();
        for (String p : permissions()) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
        startForegroundService(new Intent(this, HidService.class));
    }

    private static List<String> permissions() {
        List<String> p = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            p.add(Manifest.permission.BLUETOOTH_CONNECT);
            p.add(Manifest.permission.BLUETOOTH_SCAN);
            p.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) p.add(Manifest.permission.POST_NOTIFICATIONS);
        return p;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        // The service's start command runs keyboard.start() again, which checks the permissions.
        startForegroundService(new Intent(this, HidService.class));
    }

    @Override
    protected void onDestroy() {
        keyboard.removeListener(this);
        super.onDestroy();
    }

    /** Runs the control that was tapped; the layout names it in each button's onClick. */
    public void onButton(View v) {
        switch (v.getId()) {
            case R.id.discoverable: keyboard.makeDiscoverable(this, DISCOVERABLE_SECONDS); break;
            case R.id.scan: if (scanning) keyboard.stopScan(); else keyboard.startScan(); break;
            case R.id.type:
                keyboard.typeText(text.getText().toString(), GAP_MS, new Runnable() {
                    public void run() { text.setText(""); }
                });
                break;
            case R.id.enter: keyboard.typeKey(0x28, false, GAP_MS); break;
            case R.id.backspace: keyboard.typeKey(0x2A, false, GAP_MS); break;
            case R.id.tab: keyboard.typeKey(0x2B, false, GAP_MS); break;
            case R.id.esc: keyboard.typeKey(0x29, false, GAP_MS); break;
            case R.id.ctrl_c: keyboard.sendCombo(CTRL, 0x06, GAP_MS); break;
            case R.id.ctrl_v: keyboard.sendCombo(CTRL, 0x19, GAP_MS); break;
            case R.id.ctrl_alt_del: keyboard.sendCombo(CTRL | ALT, 0x4C, GAP_MS); break;
        }
    }

    // ---------- HidKeyboard.Listener ----------

    @Override
    public void onState(int state, String hostName) {
        status.setText(getString(STATUS[state], hostName));
    }

    @Override
    public void onScan(boolean active) {
        scanning = active;
        scan.setText(active ? R.string.stop_scan : R.string.scan);
    }

    @Override
    public void onFound(List<BluetoothDevice> devices) {
        found = devices;
        showDevices();
    }

    @Override
    public void onDevices(List<BluetoothDevice> bonded) {
        this.bonded = bonded;
        showDevices();
    }

    private void showDevices() {
        devices.clear();
        devices.addAll(bonded);
        for (BluetoothDevice d : found) if (!devices.contains(d)) devices.add(d);
        names.clear();
        for (BluetoothDevice d : devices) names.add(keyboard.nameOf(d));
    }
}
