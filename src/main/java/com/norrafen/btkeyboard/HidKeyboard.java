/*
 * Emulates a keyboard over Bluetooth, either as a classic HID Device app or through BleHid, and
 * exposes one process-wide instance to the UI and the service. start() checks the adapter and
 * permissions, then either asks for the HID profile proxy or starts BleHid. In classic mode,
 * serviceListener receives the proxy and calls register(), and callback reports registration and
 * host connections. Typing calls add int[] entries to a locked queue that pump() drains on one
 * worker thread, one press/release pair at a time. Scan results, bonded lists and state changes
 * reach every Listener through posts to the main thread.
 */
package com.norrafen.btkeyboard;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Emulates a Bluetooth keyboard using the HID-Device Bluetooth profile (or a BLE HID service).
 *
 *  - A single persistent worker thread (HandlerThread) drains the key queue, with an
 *    explicit gap between every press/release pair.
 *  - If there is no host link, typing is a silent no-op.
 */
public class HidKeyboard {

    /**
     * Values passed to Listener.onState; hostName is non-null only with CONNECTING and CONNECTED.
     */
    public static final int STATE_NO_BLUETOOTH = 0;
    public static final int STATE_BT_OFF = 1;
    public static final int STATE_NO_PERMISSION = 2;
    public static final int STATE_UNSUPPORTED = 3;
    public static final int STATE_STARTING = 4;
    public static final int STATE_READY = 5;        // registered, waiting for host to connect
    public static final int STATE_CONNECTING = 6; // attempting to connect to host
    public static final int STATE_CONNECTED = 7;
    public static final int STATE_DISCONNECTED = 8;
    public static final int STATE_REGISTER_FAILED = 9;
    public static final int STATE_BLE_UNAVAILABLE = 10;
    public static final int MODE_CLASSIC = 0;
    public static final int MODE_BLE = 1;

    /**
     * Most calls arrive on the main thread through main.post; setMode calls
     * onState(STATE_STARTING) directly on its caller's thread.
     */
    public interface Listener {
        void onState(int state, String hostName);
        void onScan(boolean active);
        void onFound(List<BluetoothDevice> devices);
        void onDevices(List<BluetoothDevice> bonded);
    }

    // Standard boot-keyboard HID report descriptor.
    static final byte[] REPORT_DESCRIPTOR = {
        (byte)0x05,(byte)0x01,(byte)0x09,(byte)0x06,(byte)0xA1,(byte)0x01,
        (byte)0x05,(byte)0x07,(byte)0x19,(byte)0xE0,(byte)0x29,(byte)0xE7,
        (byte)0x15,(byte)0x00,(byte)0x25,(byte)0x01,(byte)0x75,(byte)0x01,
        (byte)0x95,(byte)0x08,(byte)0x81,(byte)0x02,(byte)0x95,(byte)0x01,
        (byte)0x75,(byte)0x08,(byte)0x81,(byte)0x01,(byte)0x95,(byte)0x05,
        (byte)0x75,(byte)0x01,(byte)0x05,(byte)0x08,(byte)0x19,(byte)0x01,
        (byte)0x29,(byte)0x05,(byte)0x91,(byte)0x02,(byte)0x95,(byte)0x01,
        (byte)0x75,(byte)0x03,(byte)0x91,(byte)0x01,(byte)0x95,(byte)0x06,
        (byte)0x75,(byte)0x08,(byte)0x15,(byte)0x00,(byte)0x25,(byte)0x65,
        (byte)0x05,(byte)0x07,(byte)0x19,(byte)0x00,(byte)0x29,(byte)0x65,
        (byte)0x81,(byte)0x00,(byte)0xC0
    };

    /**
     * Eight zero bytes, sent after every press so that the host sees no key or modifier still
     * held.
     */
    private static final byte[] RELEASE = {0,0,0,0,0,0,0,0};
    /**
     * Created lazily by get() and then shared by every caller in the process.
     */
    private static HidKeyboard instance;

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Has its own looper, so every pump() call and its delayed release steps run in order on one
     * thread.
     */
    private final Handler worker;   // HandlerThread -> off the main thread
    private BluetoothAdapter adapter;
    private BluetoothHidDevice hid;
    private BluetoothDevice host;

    // Persistent typing queue + worker state (guarded by `queue`).
    private final ArrayDeque<int[]> queue = new ArrayDeque<>();
    /**
     * Set when pump() takes an entry and cleared only after the release and the gap, or when the
     * entry is dropped, so that the extra pump posts return at once.
     */
    private boolean sending;      // a report is currently in-flight (between pair send->release)
    /**
     * Holds only the latest non-null callback from typeText; pump() posts it to the main thread
     * once and then clears it.
     */
    private Runnable idleCallback;

    /**
     * Written by callback.onAppStatusChanged and cleared by onServiceDisconnected and shutdown.
     */
    private boolean registered;
    private boolean started;
    /**
     * Guards registerReceiver and unregisterReceiver so that the receiver is registered at most
     * once.
     */
    private boolean receiverOn;
    /**
     * Keeps unique addresses only; startScan clears it and the receiver fills it.
     */
    private final List<BluetoothDevice> found = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Keyboard emulation mode: classic Bluetooth (HID profile) or Bluetooth Low Energy (GATT HID). */
    private int mode = MODE_CLASSIC;
    /**
     * Created on the first startBle() and reused after that; shutdown stops it and drops it.
     */
    private BleHid ble;

    private HidKeyboard(Context ctx) {
        this.ctx = ctx;
        // The persisted "ble_mode" flag chooses the starting mode, so a new process keeps the mode
        // chosen last.
        mode = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("ble_mode", false)
                ? MODE_BLE : MODE_CLASSIC;
        HandlerThread t = new HandlerThread("hid-sender");
        t.start();
        // The thread is started here, so the worker handler can be used as soon as the constructor
        // returns.
        worker = new Handler(t.getLooper());
    }

    public static synchronized HidKeyboard get(Context c) {
        // Keeps the application context, so the shared instance never holds an Activity passed in
        // by a caller.
        if (instance == null) instance = new HidKeyboard(c.getApplicationContext());
        return instance;
    }

    /**
     * Null and duplicate listeners are ignored; the copy-on-write list lets listeners be removed
     * while the list is being iterated.
     */
    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    private boolean hasConnectPermission() {
        // Below API 31 the runtime permission does not exist, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasScanPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ---------- Public API ----------

    public boolean isConnected() {
        if (mode == MODE_BLE) return ble != null && ble.isConnected();
        // Classic mode needs both a profile proxy and a connected host; a host alone is not
        // enough.
        return host != null && hid != null;
    }

    public int getMode() { return mode; }

    /** True once the Bluetooth HID app is registered and ready to pair (classic mode). */
    public boolean isRegistered() { return registered; }

    /**
     * Switch the keyboard mode and (re)start. Persisted, so it survives service restarts.
     * Toggling mode tears down whatever is currently running.
     */
    public void setMode(int m) {
        // Does nothing for the current mode; otherwise it tears down the old mode, saves the new
        // one, then restarts.
        if (m == mode) return;
        shutdown();
        mode = m;
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("ble_mode", mode == MODE_BLE).apply();
        for (Listener l : listeners) l.onState(STATE_STARTING, null);
        start();
    }

    /**
     * Launch the system dialog asking the user to make this device discoverable.
     */
    public void makeDiscoverable(Activity activity, int durationSeconds) {
        // Any exception, such as no activity able to handle the intent, is swallowed without
        // notice.
        try {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, durationSeconds);
            activity.startActivity(i);
        } catch (Exception ignored) {}
    }

    public void start() {
        if (mode == MODE_BLE) { startBle(); return; }
        // A second start is skipped only while the proxy or registration already exists; after a
        // failure or a lost proxy it runs the full path again.
        if (started && (registered || hid != null)) return;
        started = true;
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm != null ? bm.getAdapter() : null;
        // Each failure resets started and reports a state, so a later start() can retry once
        // Bluetooth or permission becomes available.
        if (adapter == null) { postState(STATE_NO_BLUETOOTH, null); started = false; return; }
        if (!hasConnectPermission()) { postState(STATE_NO_PERMISSION, null); started = false; return; }
        if (!adapter.isEnabled()) { postState(STATE_BT_OFF, null); started = false; return; }
        postState(STATE_STARTING, null);
        // The proxy arrives asynchronously in serviceListener, which then calls register().
        adapter.getProfileProxy(ctx, serviceListener, BluetoothProfile.HID_DEVICE);
        // After 3500 ms with neither a proxy nor a registration, the listeners are told that the
        // HID profile is unsupported.
        main.postDelayed(new Runnable() {
            public void run() { if (hid == null && !registered) postState(STATE_UNSUPPORTED, null); }
        }, 3500);
    }

    private void startBle() {
        // Only an existing connected BLE link stops a restart; when BleHid exists but is not
        // connected, start() is called on it again.
        if (ble != null && ble.isConnected()) return;
        started = true;
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm != null ? bm.getAdapter() : null;
        if (adapter == null) { postState(STATE_NO_BLUETOOTH, null); return; }
        if (!hasConnectPermission()) { postState(STATE_NO_PERMISSION, null); return; }
        if (!adapter.isEnabled()) { postState(STATE_BT_OFF, null); return; }
        // The adapter is renamed before ble.start(), so the host sees the keyboard name from the
        // start.
        applyAdapterName();
        postState(STATE_STARTING, null);
        if (ble == null) {
            ble = new BleHid(ctx, new BleHid.Callback() {
                public void onReady() { postState(STATE_READY, null); }
                public void onConnected(String name) { postState(STATE_CONNECTED, name); }
                public void onDisconnected() { postState(STATE_DISCONNECTED, null); }
                public void onError(String reason) {
                    // Only the reasons "no-bluetooth" and "no-permission" map to their own states;
                    // any other reason becomes STATE_BLE_UNAVAILABLE.
                    if ("no-bluetooth".equals(reason)) postState(STATE_NO_BLUETOOTH, null);
                    else if ("no-permission".equals(reason)) postState(STATE_NO_PERMISSION, null);
                    else postState(STATE_BLE_UNAVAILABLE, null);
                }
            });
        }
        ble.start();
    }

    /** Register as a Bluetooth keyboard once the HID profile proxy is ready. */
    private void register() {
        // Needs the proxy from serviceListener and never registers twice.
        if (hid == null || registered) return;
        BluetoothHidDeviceAppSdpSettings sdp = new BluetoothHidDeviceAppSdpSettings(
                "Sample Keyboard",
                "Bluetooth keyboard",
                "Sample",
                BluetoothHidDevice.SUBCLASS1_KEYBOARD,
                REPORT_DESCRIPTOR);
        boolean ok = false;
        try {
            // A false return or an exception reports failure at once; success is reported later
            // through callback.onAppStatusChanged on the main executor.
            ok = hid.registerApp(sdp, null, null, ctx.getMainExecutor(), callback);
        } catch (Exception ignored) {}
        if (!ok) postState(STATE_REGISTER_FAILED, null);
    }

    /** Rename this Bluetooth adapter to the keyboard name, remembering the original name once. */
    private void applyAdapterName() {
        if (adapter == null || !hasConnectPermission()) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String cur = adapter.getName();
            // The original name is stored only the first time, so later calls never overwrite it
            // with the keyboard name.
            if (prefs.getString("original_bt_name", null) == null) {
                prefs.edit().putString("original_bt_name", cur).apply();
            }
            // setName is skipped when the adapter already carries the keyboard name.
            if (!"Sample Keyboard".equals(cur)) adapter.setName("Sample Keyboard");
        } catch (Exception ignored) {}
    }

    /** Restore the adapter name to what it was before we renamed it. */
    private void restoreAdapterName() {
        if (adapter == null || !hasConnectPermission()) return;
        try {
            String orig = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                             .getString("original_bt_name", null);
            // Restores only a stored name; the stored value stays, so a later applyAdapterName
            // keeps the same original.
            if (orig != null) adapter.setName(orig);
        } catch (Exception ignored) {}
    }

    /**
     * On registration, proactively reconnect to the last paired device (if any).
     */
    private void reconnectLastHost() {
        // Connects only when the saved "last_host" address matches a currently bonded device; the
        // first match ends the loop.
        if (!hasConnectPermission() || adapter == null) return;
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null || bonded.isEmpty()) return;
            String last = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                             .getString("last_host", null);
            if (last == null) return;
            for (BluetoothDevice d : bonded) {
                if (last.equals(d.getAddress())) { connect(d); break; }
            }
        } catch (Exception ignored) {}
    }

    private void postState(final int state, final String hostName) {
        // Moves delivery to the main thread whatever thread changed the state.
        main.post(new Runnable() { public void run() {
            for (Listener l : listeners) l.onState(state, hostName);
        }});
    }

    private void postBonded() {
        if (!hasConnectPermission()) return;
        // The bonded set is copied on the calling thread; listeners get that snapshot on the main
        // thread.
        final List<BluetoothDevice> list = new ArrayList<>();
        try {
            Set<BluetoothDevice> b = adapter == null ? null : adapter.getBondedDevices();
            if (b != null) list.addAll(b);
        } catch (Exception ignored) {}
        main.post(new Runnable() { public void run() {
            for (Listener l : listeners) l.onDevices(list);
        }});
    }

    public String nameOf(BluetoothDevice d) {
        if (d == null) return "";
        // Falls back to the address when the name is null or the lookup throws; a null device
        // gives "".
        try { String n = d.getName(); return n == null ? d.getAddress() : n; }
        catch (Exception e) { return d.getAddress(); }
    }

    /** Ask the host to (re)connect its HID link (needed after the host bonds with us). */
    public void connect(BluetoothDevice d) {
        // Needs the classic proxy, so in BLE mode (hid null) the call does nothing.
        if (hid == null || d == null) return;
        postState(STATE_CONNECTING, nameOf(d));
        try {
            hid.connect(d);
            // The host address is saved only when hid.connect does not throw, and
            // reconnectLastHost reads it after a later registration.
            ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("last_host", d.getAddress()).apply();
        } catch (Exception e) { postState(STATE_DISCONNECTED, null); }
    }

    /**
     * Bond with a device so the PC recognises this keyboard, and connect once paired.
     */
    public void pair(BluetoothDevice d) {
        if (d == null) return;
        try {
            // A bonded device is connected at once; otherwise the receiver's bond-state branch
            // calls connect, which only happens while startScan has the receiver registered.
            if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
                connect(d);
            } else {
                postState(STATE_CONNECTING, nameOf(d));   // pairing in progress
                d.createBond();                     // hid.connect() follows on BOND_STATE_CHANGED
            }
        } catch (Exception ignored) {}
    }

    // ---------- Scanning  ----------

    public void startScan() {
        // Without an enabled adapter or scan permission, nothing happens and no onScan event is
        // sent.
        if (adapter == null || !adapter.isEnabled() || !hasScanPermission()) return;
        found.clear();
        // An empty result list is pushed right away, so listeners drop results from the last scan.
        notifyFound();
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (!receiverOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
            else ctx.registerReceiver(receiver, f);
            receiverOn = true;
        }
        try {
            // Cancelling first restarts a discovery that may already be running.
            adapter.cancelDiscovery();
            adapter.startDiscovery();
            main.post(new Runnable() { public void run() {
                for (Listener l : listeners) l.onScan(true);
            }});
        } catch (Exception ignored) {}
    }

    public void stopScan() {
        if (adapter != null && hasScanPermission()) {
            try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
        }
        // onScan(false) is always posted, even when discovery could not be cancelled.
        main.post(new Runnable() { public void run() {
            for (Listener l : listeners) l.onScan(false);
        }});
    }

    private void notifyFound() {
        // The copy isolates listeners from later changes to found made by the receiver.
        final List<BluetoothDevice> copy = new ArrayList<>(found);
        main.post(new Runnable() { public void run() {
            for (Listener l : listeners) l.onFound(copy);
        }});
    }

    public void shutdown() {
        // BLE is stopped first, then scanning and the receiver, then the HID app and proxy, and
        // the adapter name comes back last.
        if (ble != null) { ble.stop(); ble = null; }
        stopScan();
        if (receiverOn) {
            try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiverOn = false;
        }
        if (hid != null && hasConnectPermission()) {
            try { hid.unregisterApp(); } catch (Exception ignored) {}
            try { adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, hid); } catch (Exception ignored) {}
        }
        // Clearing the closed proxy, the host and both flags lets the next start() run the full
        // classic path again.
        hid = null; host = null;
        registered = false; started = false;
        restoreAdapterName();
    }

    // ---------- Typing / combos ----------

    /** Type a single key (HID usage, optionally shifted); delayAfterKeyMs is the gap after the key. */
    public void typeKey(int keyUsage, boolean shift, int delayAfterKeyMs) {
        // Entry layout: {usage, shift flag 1 or 0, gap in ms after the release}.
        enqueue(new int[]{ keyUsage, shift ? 1 : 0, delayAfterKeyMs });
    }

    /**
     * Enqueue text for sequential typing with a delay between every keystroke.
     * @param speed     interval in ms between consecutive characters
     * @param idle      optional callback run on main thread when the queue empties
     */
    public void typeText(String text, int speed, Runnable idle) {
        // Characters for which KeyMap.lookup returns null are skipped; each mapping gives the
        // usage in k[0] and the shift flag in k[1].
        final String s = KeyMap.normalize(text);
        synchronized (queue) {
            if (idle != null) idleCallback = idle;
        }
        for (int i = 0; i < s.length(); i++) {
            int[] k = KeyMap.lookup(s.charAt(i));
            if (k != null) enqueue(new int[]{ k[0], k[1], speed });
        }
        // This extra post matters for empty text: with nothing queued, pump() finds the queue
        // empty and fires the idle callback right away.
        worker.post(new Runnable() { public void run() { pump(); } });
    }

    /** Enqueue a modifier combination (e.g. Ctrl+C) to be released right after the key. */
    public void sendCombo(int modifiers, int keyUsage, int delayAfterKeyMs) {
        // combo entry carries a 4th marker so pump() sends the modifier byte as given
        enqueue(new int[]{ keyUsage, modifiers, delayAfterKeyMs, 1 });
    }

    private void enqueue(int[] entry) {
        synchronized (queue) { queue.add(entry); }
        // Every entry posts its own pump(); the sending flag makes the surplus posts return at
        // once.
        worker.post(new Runnable() { public void run() { pump(); } });
    }

    /** Drain the queue one key at a time on the worker thread (never concurrent). */
    private void pump() {
        // One entry goes through at a time: press, a 9 ms hold, RELEASE, then max(4, gap) ms, then
        // clear sending and call pump() again. For example, typeKey(4, true, 20) queues {4,1,20},
        // sends {2,0,4,0,0,0,0,0}, and the next key starts about 29 ms later.
        final int[] k;
        synchronized (queue) {
            // While a key is in flight the call does nothing; the delayed end of that key calls
            // pump() again, so no entry is left behind.
            if (sending) return;
            k = queue.poll();
            if (k == null) {
                // queue drained - fire idle callback once
                Runnable cb = idleCallback;
                idleCallback = null;
                if (cb != null) main.post(cb);
                return;
            }
            sending = true;
        }

        final int usage = k[0];
        final int mods = k[1];
        // Entries shorter than three values use a 10 ms gap.
        final int gap = k.length > 2 ? k[2] : 10;
        final boolean isCombo = k.length > 3 && k[3] == 1;

        // Build press report:  byte0 = modifiers, byte1 = reserved, byte2 = keycode
        // For a combo we hold the modifier AND press the key in the same report.
        final byte[] press = isCombo
                ? new byte[]{ (byte)mods, 0, (byte)usage, 0, 0, 0, 0, 0 }
                : new byte[]{ (byte)(mods == 1 ? 2 : 0), 0, (byte)usage, 0, 0, 0, 0, 0 };

        if (mode == MODE_BLE) {
            // A failed or missing BLE send drops the polled entry and does not call pump() again,
            // so the remaining entries wait for the next enqueue or typeText post.
            if (ble == null || !ble.sendReport(press)) {
                synchronized (queue) { sending = false; }
                return;
            }
            worker.postDelayed(new Runnable() { public void run() {
                if (ble != null) ble.sendReport(RELEASE);
                worker.postDelayed(new Runnable() { public void run() {
                    synchronized (queue) { sending = false; }
                    // Math.max makes a zero or negative gap 4 ms.
                    pump();
                }}, Math.max(4, gap));
            }}, 9);     // ~9ms hold of key-down
            return;
        }

        // Local copies keep the delayed release on the same proxy and device even if hid or host
        // changes in the meantime.
        final BluetoothHidDevice h = hid;
        final BluetoothDevice d = host;
        // With no host the entry is dropped, which makes typing a no-op, and draining waits for
        // the next post.
        if (h == null || d == null) {
            synchronized (queue) { sending = false; }
            return;
        }

        // Send press, hold briefly, then release - with an explicit gap, then next key.
        try { h.sendReport(d, 0, press); } catch (Exception e) { /* host gone */ }
        worker.postDelayed(new Runnable() { public void run() {
            try { h.sendReport(d, 0, RELEASE); } catch (Exception ignored) {}
            worker.postDelayed(new Runnable() { public void run() {
                synchronized (queue) { sending = false; }
                pump();
            }}, Math.max(4, gap));
        }}, 9);     // ~9ms hold of key-down
    }

    // ---------- Internals callbacks ----------

    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HID_DEVICE) return;
            // Called back after getProfileProxy in start(); registration follows at once.
            hid = (BluetoothHidDevice) proxy;
            register();
        }
        public void onServiceDisconnected(int profile) {
            // Clearing both fields lets start()'s early-return check fail, so a later start() asks
            // for a new proxy.
            hid = null; registered = false;
        }
    };

    private final BluetoothHidDevice.Callback callback = new BluetoothHidDevice.Callback() {
        public void onAppStatusChanged(BluetoothDevice pc, boolean reg) {
            // Mirrors the system's view of registration; isRegistered() reads this value.
            registered = reg;
            if (reg) {
                applyAdapterName();
                postState(STATE_READY, null);
                postBonded();
                // Runs after the rename and the READY state, so listeners see READY before any
                // CONNECTING from this reconnect.
                reconnectLastHost();   // proactively reconnect to last paired device
            } else {
                postState(STATE_REGISTER_FAILED, null);
            }
        }
        public void onConnectionStateChanged(BluetoothDevice d, int state) {
            if (state == BluetoothHidDevice.STATE_CONNECTED) {
                // The most recently connected device becomes the target of every report that
                // pump() sends.
                host = d;
                postState(STATE_CONNECTED, nameOf(d));
                postBonded();
            } else if (state == BluetoothHidDevice.STATE_DISCONNECTED) {
                // Only a disconnect of the current host clears it; a disconnect from another
                // device still posts DISCONNECTED but keeps host.
                if (host != null && d != null && host.getAddress().equals(d.getAddress())) {
                    host = null;
                }
                postState(STATE_DISCONNECTED, null);
                postBonded();
            }
        }
        public void onVirtualCableUnplug(BluetoothDevice pc) {
            host = null;
            postState(STATE_DISCONNECTED, null);
        }
        public void onSetReport(BluetoothDevice pc, byte type, byte id, byte[] d) { }
        public void onGetReport(BluetoothDevice pc, byte type, byte id, int bufferSize) {
            // Any GET_REPORT request is answered with eight zero bytes, whatever type or id is
            // asked for.
            try { if (hid != null) hid.replyReport(pc, type, id, new byte[]{0,0,0,0,0,0,0,0}); } catch (Exception ignored) {}
        }
        public void onInterruptData(BluetoothDevice pc, byte reportId, byte[] data) { }
        public void onSetProtocol(BluetoothDevice pc, byte protocol) { }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            // Runs on the main thread, which is also where notifyFound and connect are called from
            // here.
            String a = i.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(a)) {
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d == null) return;
                // Devices seen again during a scan are ignored by address.
                for (BluetoothDevice ex : found) if (ex.getAddress().equals(d.getAddress())) return;
                found.add(d);
                notifyFound();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(a)) {
                main.post(new Runnable() { public void run() {
                    for (Listener l : listeners) l.onScan(false);
                }});
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(a)) {
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Any device that reaches the bonded state is connected, not only one that pair()
                // started.
                if (d != null && d.getBondState() == BluetoothDevice.BOND_BONDED) connect(d);
                postBonded();
            }
        }
    };
}
