package com.galmevan.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Follows a Bluetooth headset during a call: the headset profile connection and the SCO audio
 * link. Subclasses get a callback for each change. Without a Bluetooth adapter, or without
 * permission to use it, start does nothing and returns false.
 */
public abstract class BluetoothHeadsetUtils {

    private static final String TAG = "BluetoothHeadsetUtils";

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private boolean started;

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            bluetoothHeadset = (BluetoothHeadset) proxy;
            if (!started) {
                closeProxy();
                return;
            }
            try {
                if (!bluetoothHeadset.getConnectedDevices().isEmpty()) {
                    onHeadsetConnected();
                }
            } catch (SecurityException e) {
                Log.w(TAG, "onServiceConnected: no permission for connected devices", e);
            }
        }

        @Override
        public void onServiceDisconnected(final int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = null;
            }
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    onHeadsetDisconnected();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    onScoAudioDisconnected();
                }
            }
        }
    };

    public BluetoothHeadsetUtils(final Context context) {
        this.context = context.getApplicationContext();
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts following the headset. Returns false when there is no Bluetooth to follow.
     */
    public boolean start() {
        if (started) {
            return true;
        }
        if (bluetoothAdapter == null) {
            Log.i(TAG, "start: no Bluetooth adapter");
            return false;
        }
        try {
            if (!bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET)) {
                return false;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "start: no Bluetooth permission", e);
            return false;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(headsetReceiver, filter);
        started = true;
        return true;
    }

    /**
     * Stops following the headset; calling it when not started does nothing.
     */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "stop: receiver not registered", e);
        }
        closeProxy();
    }

    private void closeProxy() {
        if (bluetoothHeadset != null && bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            bluetoothHeadset = null;
        }
    }

    public abstract void onHeadsetConnected();

    public abstract void onHeadsetDisconnected();

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();
}
