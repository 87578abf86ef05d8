/*
 * Foreground service that keeps the shared HidKeyboard running and mirrors its state in an ongoing
 * notification. onCreate creates the channel and enters the foreground before it registers as a
 * listener and starts the keyboard. Each state change that has its own text rebuilds the
 * notification; other states leave the last text in place. A sticky restart calls start() again,
 * which returns early while the keyboard is still registered.
 */
package com.norrafen.btkeyboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Foreground service that keeps the Bluetooth HID keyboard profile registered
 * in the background (the "Bluetooth keyboard server"), so your PC can always
 * re-connect/re-pair even when the activity is not in the foreground.
 */
public class HidService extends Service implements HidKeyboard.Listener {

    private static final String CHANNEL_ID = "keyboard";
    /**
     * The same id is used for every update, so each startForeground replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 42;

    private HidKeyboard keyboard;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        // The service enters the foreground with a checking text before any Bluetooth work starts.
        showNotification(getString(R.string.status_checking));
        keyboard = HidKeyboard.get(this);
        keyboard.addListener(this);
        keyboard.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request runs keyboard.start(), which retries after earlier failures and
        // skips work when already registered.
        if (keyboard != null) keyboard.start();
        return START_STICKY;   // ask system to keep us alive
    }

    @Override
    public void onDestroy() {
        // Only detaches the listener; the keyboard instance keeps its registration, receiver and
        // worker.
        if (keyboard != null) keyboard.removeListener(this);
        // The HID app is left registered here.
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // ---------- Notification ----------

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Low importance and no badge; creating an existing channel id again does not duplicate
        // it.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(getString(R.string.notif_channel_desc));
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private void showNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on, and FLAG_UPDATE_CURRENT
        // reuses the existing intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, flags);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_keyboard)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // From API 34 a foreground service type must be given; connected-device matches Bluetooth
        // use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    // ---------- HidKeyboard.Listener ----------

    @Override
    public void onState(int state, String hostName) {
        String text;
        // STARTING, CONNECTING, DISCONNECTED and NO_BLUETOOTH reach the default case and do not
        // change the notification.
        switch (state) {
            case HidKeyboard.STATE_CONNECTED:
                text = getString(R.string.status_connected, hostName);
                break;
            case HidKeyboard.STATE_READY:
                text = getString(R.string.status_ready);
                break;
            case HidKeyboard.STATE_BT_OFF:
                text = getString(R.string.status_bt_off);
                break;
            case HidKeyboard.STATE_NO_PERMISSION:
                text = getString(R.string.status_no_perm);
                break;
            case HidKeyboard.STATE_UNSUPPORTED:
                text = getString(R.string.status_unsupported);
                break;
            case HidKeyboard.STATE_REGISTER_FAILED:
                text = getString(R.string.status_register_failed_short);
                break;
            case HidKeyboard.STATE_BLE_UNAVAILABLE:
                text = getString(R.string.status_ble_unavailable);
                break;
            default:
                return;
        }
        showNotification(text);
    }

    /**
     * Scan and device-list events are ignored, since the notification shows only status text.
     */
    @Override public void onScan(boolean active) { }
    @Override public void onFound(List<BluetoothDevice> devices) { }
    @Override public void onDevices(List<BluetoothDevice> bonded) { }
}
