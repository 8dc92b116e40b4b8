/*
 * Stand-in for the card-reader SDK's DeviceManager, which cannot be had here. The reader hardware
 * is not rebuilt: whether a reader is there is read from the Android host (UsbManager's device
 * list, the bonded devices of a switched-on BluetoothAdapter, a wired headset for the audio jack),
 * and every answer is posted to the main looper, as a reader answers after the call returns.
 */
package com.roam.roamreaderunifiedapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.roam.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import java.util.Random;

/**
 * Treats as connected only the device passed to getConfigurationManager().activateDevice before
 * initialize; with none set, initialize posts nothing, and it returns true on every path. When
 * that device is present, a receiver for its connection type's drop broadcast stays registered
 * until release, which posts onDisconnected only if a device was connected. searchDevices first
 * cancels any running search and posts the bonded devices when asked. It then reports each found
 * device until discovery finishes, when it unregisters itself. confirmPairing acts on the device
 * saved by the last requestPairing and clears it, so a second confirm posts onPairFailed;
 * requestPairing must come first, as the listener is kept from there.
 */
public class DeviceManager {

    private final DeviceType mDeviceType;
    private final ConfigurationManager mConfigurationManager = new ConfigurationManager();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private DeviceStatusHandler mStatusHandler;
    /** The reader while it is connected and its drop is watched for, else null. */
    private Device mConnectedDevice;
    /** Set while a search's receiver is registered. */
    private SearchListener mSearchListener;
    private AudioJackPairingListenerWithDevice mPairingListener;
    private Device mPairingDevice;

    DeviceManager(DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    public ConfigurationManager getConfigurationManager() {
        return mConfigurationManager;
    }

    public boolean initialize(Context context, final DeviceStatusHandler statusHandler) {
        mContext = context;
        mStatusHandler = statusHandler;
        final Device device = mConfigurationManager.mActiveDevice;
        if (device == null) {
            return true;
        }
        if (isPresent(device)) {
            mConnectedDevice = device;
            context.registerReceiver(mDropReceiver, new IntentFilter(
                    device.getConnectionType() == CommunicationType.Usb ? UsbManager.ACTION_USB_DEVICE_DETACHED
                    : device.getConnectionType() == CommunicationType.Bluetooth ? BluetoothDevice.ACTION_ACL_DISCONNECTED
                    : AudioManager.ACTION_HEADSET_PLUG));
            mMainHandler.post(statusHandler::onConnected);
        } else {
            mMainHandler.post(() -> statusHandler.onError("Could not connect to " + device));
        }
        return true;
    }

    public void release() {
        if (mConnectedDevice != null) {
            mContext.unregisterReceiver(mDropReceiver);
            mConnectedDevice = null;
            mMainHandler.post(mStatusHandler::onDisconnected);
        }
    }

    public CommunicationType getActiveCommunicationType() {
        return mConnectedDevice != null ? mConnectedDevice.getConnectionType() : CommunicationType.UNKNOWN;
    }

    public void searchDevices(Context context, boolean includeBondedDevices, final SearchListener searchListener) {
        cancelSearch();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            mMainHandler.post(searchListener::onDiscoveryComplete);
            return;
        }
        if (includeBondedDevices) {
            for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                final Device device = toDevice(bluetoothDevice);
                mMainHandler.post(() -> searchListener.onDeviceDiscovered(device));
            }
        }
        mContext = context;
        mSearchListener = searchListener;
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mSearchReceiver, intentFilter);
        bluetoothAdapter.startDiscovery();
    }

    public void cancelSearch() {
        if (mSearchListener != null) {
            mContext.unregisterReceiver(mSearchReceiver);
            mSearchListener = null;
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    /**
     * Only an RP450c pairs, over its audio jack: one six-digit passkey is drawn and shown on both
     * sides, and confirmPairing gives the outcome.
     */
    public void requestPairing(final AudioJackPairingListenerWithDevice pairingListener) {
        mPairingListener = pairingListener;
        mPairingDevice = null;
        if (mDeviceType != DeviceType.RP450c) {
            mMainHandler.post(pairingListener::onPairNotSupported);
        } else if (getActiveCommunicationType() != CommunicationType.AudioJack) {
            mMainHandler.post(pairingListener::onPairFailed);
        } else {
            final Device device = mConnectedDevice;
            final String passkey = String.valueOf(100000 + new Random().nextInt(900000));
            mPairingDevice = device;
            mMainHandler.post(() -> pairingListener.onPairConfirmation(passkey, passkey, device));
        }
    }

    public void confirmPairing(boolean passkeysMatch) {
        final Device device = mPairingDevice;
        mPairingDevice = null;
        if (passkeysMatch && device != null) {
            mMainHandler.post(() -> mPairingListener.onPairSucceeded(device));
        } else {
            mMainHandler.post(mPairingListener::onPairFailed);
        }
    }

    private boolean isPresent(Device device) {
        switch (device.getConnectionType()) {
            case Usb:
                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                return usbManager.getDeviceList().containsKey(device.getName());
            case Bluetooth:
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                        if (bluetoothDevice.getAddress().equals(device.getIdentifier())) {
                            return true;
                        }
                    }
                }
                return false;
            case AudioJack:
                return ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
            default:
                return false;
        }
    }

    private Device toDevice(BluetoothDevice bluetoothDevice) {
        return new Device(mDeviceType, CommunicationType.Bluetooth, bluetoothDevice.getName(), bluetoothDevice.getAddress());
    }

    /** Registered for the connected reader's kind of drop alone, so any match is that reader's. */
    private final BroadcastReceiver mDropReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if ((usbDevice != null && usbDevice.getDeviceName().equals(mConnectedDevice.getName()))
                    || (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mConnectedDevice.getIdentifier()))
                    || intent.getIntExtra("state", 1) == 0) {
                release();
            }
        }
    };

    private final BroadcastReceiver mSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SearchListener searchListener = mSearchListener;
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                cancelSearch();
                searchListener.onDiscoveryComplete();
            } else {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                searchListener.onDeviceDiscovered(toDevice(bluetoothDevice));
            }
        }
    };
}
