/*
 * An Android bound service that owns one reader DeviceManager and keeps a single connection to a
 * card reader alive for its clients. A client binds, gets the instance through ServiceBinder and
 * calls setDeviceType first, because mDeviceManager is only created there. After that it can
 * connect, search and pair. Connection events arrive at mInternalDeviceStatusHandler, which
 * updates mConnected and forwards each event to every registered DeviceStatusHandler on the main
 * thread. On a disconnect or error it starts auto-discovery, which scans Bluetooth or watches USB
 * attachments until mSelectedDevice shows up again and then reconnects to it. Pairing outcomes go
 * to the registered listener, or are held in mSavedPairingStatus until a listener registers.
 */
package com.alnolix.ruadeviceservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alnolix.ruadeviceservice.data.PairingState;
import com.alnolix.ruadeviceservice.util.DeviceHelper;
import com.alnolix.ruadeviceservice.util.SharedPrefHelper;
import com.alnolix.ruadeviceservice.util.UsbDeviceAttachmentMonitor;
import com.roam.roamreaderunifiedapi.DeviceManager;
import com.roam.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.roam.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceService extends Service {

    /**
     * Returned from onBind, so a client in the same process can call this service's methods
     * directly on the instance.
     */
    public class ServiceBinder extends Binder {
        public DeviceService getService() {
            return DeviceService.this;
        }
    }

    private static final String TAG = DeviceService.class.getSimpleName();

    private final IBinder mIBinder = new ServiceBinder();

    /**
     * Clients notified of connection changes, called in the order they registered;
     * registerStatusHandler keeps duplicates out.
     */
    private final List<DeviceStatusHandler> deviceStatusHandlers = new ArrayList<>();

    private DeviceType mDeviceType;
    /**
     * Result of the most recent initialize call; registerStatusHandler only reports the current
     * state to a new handler when this is true.
     */
    private boolean mInitialized;
    private boolean mConnected;
    private DeviceManager mDeviceManager;
    /**
     * Device from the last connect call and the target for auto-reconnect; release sets it to
     * null, which stops auto-discovery from starting.
     */
    private Device mSelectedDevice;
    private CommunicationType mCommunicationType;
    private AudioJackPairingListenerWithDevice mRegisteredPairingListener = null;
    /**
     * Latest pairing outcome that arrived while no listener was registered; each newer outcome
     * overwrites it, and it is delivered once and then cleared.
     */
    private PairingState mSavedPairingStatus = null;
    private SearchListener mRegisteredSearchListener = null;

    /**
     * Stops auto-discovery from being started twice while a scan or USB watch is already running.
     */
    private boolean mAutoDiscoveryIsInProgress;
    /**
     * True from connect until onConnected over USB or Bluetooth, or until onError; while it is
     * set, startAutoDiscovery does nothing.
     */
    private boolean mConnectingToDevice;

    /**
     * Handed to the device manager in place of the client's listener, so each search call can swap
     * the client listener. Results are dropped when no client listener is set.
     */
    private final SearchListener mSearchListener = new SearchListener() {
        @Override
        public void onDeviceDiscovered(Device device) {
            if (mRegisteredSearchListener != null) {
                mRegisteredSearchListener.onDeviceDiscovered(device);
            }
        }

        @Override
        public void onDiscoveryComplete() {
            if (mRegisteredSearchListener != null) {
                mRegisteredSearchListener.onDiscoveryComplete();
            }            
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "*** Starting DeviceService Service ***");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mDeviceManager is only assigned in setDeviceType, so setDeviceType must have been called
        // before the service is destroyed. release() also clears mSelectedDevice, so the
        // disconnect that follows starts no auto-discovery on the destroyed service.
        release();
        Log.i(TAG, "*** Stopping DeviceService Service ***");
    }

    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    /**
     * Must run before any other call that uses mDeviceManager. It builds a manager for the given
     * type and initializes it with the internal status handler.
     */
    public void setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
        mDeviceManager = RoamReaderUnifiedAPI.getDeviceManager(mDeviceType);
        mInitialized = mDeviceManager.initialize(this, mInternalDeviceStatusHandler);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Stops a running auto-discovery, marks a connection as pending and records the target
     * device. If a device is already connected it releases it, then activates the new device and
     * initializes the manager again. The result comes back through mInternalDeviceStatusHandler.
     */
    public void connect(final Device device) {
        Log.i(TAG, "Connecting to::" + device.toString());

        stopAutoDiscovery();
        mConnectingToDevice = true;
        mSelectedDevice = device;

        if ((mDeviceManager != null) && isConnected()) {
            mDeviceManager.release();
        }

        mDeviceManager.getConfigurationManager().activateDevice(device);
        mInitialized = mDeviceManager.initialize(this, mInternalDeviceStatusHandler);
    }

    public void connectViaAudiojack() {
        Log.i(TAG, "Connecting via audiojack");
        // Builds the audio jack device from mDeviceType, so setDeviceType must have run first.
        connect(Device.newAudioJackDeviceInstance(mDeviceType));
    }

    public void requestPairing() {
        Log.i(TAG, "Attempting to pair");
        // Results arrive at mPairingHandler, which forwards them to the registered listener or
        // saves them.
        mDeviceManager.requestPairing(mPairingHandler);
    }

    public void confirmPairing(boolean passkeysMatch) {
        Log.i(TAG, "Confirm pairing, passkeys match ::" + passkeysMatch);
        mDeviceManager.confirmPairing(passkeysMatch);
    }

    public CommunicationType getActiveComminicationType() {
        // Returns UNKNOWN whenever mConnected is false, without asking the manager.
        return (isConnected() ? mDeviceManager.getActiveCommunicationType() : CommunicationType.UNKNOWN);
    }

    public void search(boolean includeBondedDevices, SearchListener searchListener) {
        // Only the most recent caller's listener gets results, because each call replaces the
        // earlier one.
        mRegisteredSearchListener = searchListener;
        mDeviceManager.searchDevices(this, includeBondedDevices, mSearchListener);
    }

    public void cancelSearch() {
        mDeviceManager.cancelSearch();
    }

    public void setCommunicationType(CommunicationType communicationType) {
        mCommunicationType = communicationType;
    }

    public void release() {
        // Cleared before the manager is released, so a disconnect that follows cannot start
        // auto-discovery, which needs a non-null mSelectedDevice. A scan or USB watch already
        // running is stopped first, while mSelectedDevice still tells which one it is.
        stopAutoDiscovery();
        mSelectedDevice = null;
        mDeviceManager.release();
    }

    /**
     * Only allowed for the RP450c type, and the handler must not be null. A saved outcome is
     * replayed at once, checked in this order: confirmation, not supported, not paired (reported
     * as failed), otherwise succeeded. It is then cleared so it is delivered only once.
     */
    public void registerPairingHandler(AudioJackPairingListenerWithDevice handler) {
        if (mDeviceType != DeviceType.RP450c) {
            throw new IllegalArgumentException("invalid device type");
        }

        if (handler == null) {
            throw new IllegalArgumentException("invalid handler");
        }

        Log.i(TAG, "Registering PairingHandler");

        //If Pairing status exists when a new registration is being inserted, immediately post saved status to the handler
        if (mSavedPairingStatus != null) {
            Log.w(TAG, "Posting saved pairing status");
            if (mSavedPairingStatus.isConfirmation()) {
                handler.onPairConfirmation(mSavedPairingStatus.getReaderPasskey(),
                        mSavedPairingStatus.getMobilePasskey(), mSavedPairingStatus.getPairedDevice());
            } else if (mSavedPairingStatus.isNotSupported()) {
                handler.onPairNotSupported();
            } else if (!mSavedPairingStatus.isPaired()) {
                handler.onPairFailed();
            } else {
                handler.onPairSucceeded(mSavedPairingStatus.getPairedDevice());
            }

            clearPairingStatus();
        }

        mRegisteredPairingListener = handler;
    }

    /**
     * Throws for types other than RP450c. Once the listener is cleared, later outcomes are saved
     * for the next registration.
     */
    public void unregisterPairingHandler() {
        Log.i(TAG, "Unregistering PairingHandler");

        if (mDeviceType != DeviceType.RP450c) {
            throw new IllegalArgumentException("invalid device type");
        }

        mRegisteredPairingListener = null;
    }

    /**
     * A new handler gets the current state at once, on the caller's thread, and only after a
     * successful initialize. Later updates are posted to the main looper. Registering the same
     * handler twice does nothing.
     */
    public void registerStatusHandler(DeviceStatusHandler statusHandler) {
        if (statusHandler == null) {
            throw new IllegalArgumentException("invalid handler");
        }

        Log.i(TAG, "Registering DeviceStatusHandler");

        if (!deviceStatusHandlers.contains(statusHandler)) {
            if (mInitialized) { // Only touch when initialized
                if (mConnected) {
                    statusHandler.onConnected();
                } else {
                    statusHandler.onDisconnected();
                }
            }

            deviceStatusHandlers.add(statusHandler);
        }
    }

    /**
     * Removing a handler that was never registered does nothing.
     */
    public void unregisterStatusHandler(DeviceStatusHandler statusHandler) {
        Log.i(TAG, "Unregistering DeviceStatusHandler");

        if (deviceStatusHandlers.contains(statusHandler)) {
            deviceStatusHandlers.remove(statusHandler);
        }
    }

    private void connect(UsbDevice usbDevice) {
        connect(DeviceHelper.createUsbDevice(mDeviceType, usbDevice));
    }

    /**
     * Starts only when no scan is running, no connect is pending and there is a device to
     * reconnect to. Bluetooth devices are found by a discovery scan, and every other connection
     * type waits for a USB attachment.
     */
    private void startAutoDiscovery() {
        if (!mAutoDiscoveryIsInProgress && !mConnectingToDevice && mSelectedDevice != null) {
            mAutoDiscoveryIsInProgress = true;
            if (mSelectedDevice.getConnectionType() == CommunicationType.Bluetooth) {
                startBluetoothDiscoveryForAutoConnection();
            } else {
                startUsbDeviceDiscoveryForAutoConnection();
            }
        }
    }

    private void stopAutoDiscovery() {
        // Does nothing when no scan or USB watch is running. Clearing the flag first lets
        // startAutoDiscovery run again, for example straight after a Bluetooth scan finishes.
        if (!mAutoDiscoveryIsInProgress) {
            return;
        }
        mAutoDiscoveryIsInProgress = false;
        if (mSelectedDevice.getConnectionType() == CommunicationType.Bluetooth) {
            stopBluetoothDiscoveryForAutoConnection();
        } else {
            stopUsbDeviceDiscoveryForAutoConnection();
        }
    }

    private void startUsbDeviceDiscoveryForAutoConnection() {
        // The listener is registered before the monitor starts, so an attachment reported right at
        // start-up is still seen.
        UsbDeviceAttachmentMonitor.getInstance().register(mUsbDeviceAttachmentListener);
        UsbDeviceAttachmentMonitor.getInstance().start(getApplicationContext());
    }

    private void stopUsbDeviceDiscoveryForAutoConnection() {
        UsbDeviceAttachmentMonitor.getInstance().unregister(mUsbDeviceAttachmentListener);
        UsbDeviceAttachmentMonitor.getInstance().stop();
    }

    private final UsbDeviceAttachmentMonitor.Listener mUsbDeviceAttachmentListener = new UsbDeviceAttachmentMonitor.Listener() {
        @Override
        public void attached(UsbDevice usbDevice, boolean sticky) {
            // Only reconnects when not connected. Auto-discovery is stopped before connect so the
            // monitor is unregistered before the new connection attempt.
            if (!isConnected()) {
                stopAutoDiscovery();
                connect(usbDevice);
            }
        }

        @Override
        public void detached(UsbDevice usbDevice) {
            
        }
    };

    private void startBluetoothDiscoveryForAutoConnection() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, auto-discovery stops at once. It stays off until
        // the next disconnect or error calls startAutoDiscovery again.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d("AUTOCONNECT", "Bluetooth disabled,"
                    + "unregistering discovery receiver & stopping discovery");

            stopAutoDiscovery();
        } else {
            Log.d("AUTOCONNECT", "registering discovery receiver");
            // Listens for found devices and for the end of the scan.
            registerReceiver(autoConnectionDiscoveryReceiver, getBluetoothDiscoveryIntentFilter());

            // Any scan already in progress is cancelled so that a fresh one starts.
            if (null != BluetoothAdapter.getDefaultAdapter()
                    && BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                Log.d("AUTOCONNECT", "discovery in progress, stopping");
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }

            Log.d("AUTOCONNECT", "starting discovery");
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }
    }

    private void stopBluetoothDiscoveryForAutoConnection() {
        Log.d("AUTOCONNECT", "stopBluetoothDiscoveryForAutoConnection");

        // unregisterReceiver throws when the receiver is not registered, which happens when
        // Bluetooth was off at start, so that exception is ignored.
        try {
            unregisterReceiver(autoConnectionDiscoveryReceiver);
        } catch (Exception e) {
        }
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    private final BroadcastReceiver autoConnectionDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.d("AUTOCONNECT", "Bluetooth discovery started");
            }

            // A scan that ends without a match is restarted: stopping clears the in-progress flag,
            // then starting scans again. This repeats until the device is found or a connect is
            // pending.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("AUTOCONNECT", "No device found, restarting");
                stopAutoDiscovery();

                //Start discovery again
                startAutoDiscovery();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice discoveredDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d("AUTOCONNECT", "discoveredDevice::"
                        + discoveredDevice.getName() + "::" + discoveredDevice.getAddress());

                // When the found device matches mSelectedDevice, the scan is stopped and the
                // service reconnects to the stored device.
                if (DeviceHelper.compare(mSelectedDevice, discoveredDevice)) {
                    Log.d("AUTOCONNECT", "Auto Connecting to discoveredDevice::"  + mSelectedDevice);

                    stopAutoDiscovery();
                    connect(mSelectedDevice);
                }
            }
        }
    };

    /**
     * Each outcome goes to the registered listener if there is one. Otherwise it is saved,
     * replacing any earlier saved outcome.
     */
    private final AudioJackPairingListenerWithDevice mPairingHandler = new AudioJackPairingListenerWithDevice() {
        @Override
        public void onPairConfirmation(String readerPasskey, String mobilePasskey, Device device) {
            if (mRegisteredPairingListener != null) {
                Log.i(TAG, "Posting pairing status to handler");
                mRegisteredPairingListener.onPairConfirmation(readerPasskey, mobilePasskey, device);
            } else {
                Log.w(TAG, "No handler available to post pairing status");
                mSavedPairingStatus = new PairingState(false, true, false,
                        readerPasskey, mobilePasskey, device);
            }
        }

        @Override
        public void onPairSucceeded(Device device) {
            if (mRegisteredPairingListener != null) {
                Log.i(TAG, "Posting pairing status to handler");
                mRegisteredPairingListener.onPairSucceeded(device);
            } else {
                Log.w(TAG, "No handler available to post pairing status");
                mSavedPairingStatus = new PairingState(true, false, false, null, null, device);
            }

            //Connecting to newly paired device
            connect(device);
        }

        @Override
        public void onPairNotSupported() {
            if (mRegisteredPairingListener != null) {
                Log.i(TAG, "Posting pairing status to handler");
                mRegisteredPairingListener.onPairNotSupported();
            } else {
                Log.w(TAG, "No handler available to post pairing status");
                mSavedPairingStatus = new PairingState(false, false, true, null, null, null);
            }
        }

        @Override
        public void onPairFailed() {
            if (mRegisteredPairingListener != null) {
                Log.i(TAG, "Posting pairing status to handler");
                mRegisteredPairingListener.onPairFailed();
            } else {
                Log.w(TAG, "No handler available to post pairing status");
                mSavedPairingStatus = new PairingState(false, false, false, null, null, null);
            }
        }
    };

    private void clearPairingStatus() {
        mSavedPairingStatus = null;
    }

    private final DeviceStatusHandler mInternalDeviceStatusHandler = new DeviceStatusHandler() {
        @Override
        public void onConnected() {
            mConnected = true;

            // The last connected device is saved and the pending flag cleared only for USB and
            // Bluetooth. For any other type mConnectingToDevice stays true, which keeps
            // auto-discovery off until an error clears it.
            if ((mDeviceManager.getActiveCommunicationType() == CommunicationType.Usb)
                    || (mDeviceManager.getActiveCommunicationType() == CommunicationType.Bluetooth)) {
                SharedPrefHelper.saveLastConnectedDevice(getApplicationContext(), mSelectedDevice);
                mConnectingToDevice = false;
            }
            postConnectedStatus(deviceStatusHandlers, true, null);
        }

        @Override
        public void onDisconnected() {
            mConnected = false;
            postConnectedStatus(deviceStatusHandlers, false, null);
            startAutoDiscovery();
        }

        @Override
        public void onError(String error) {
            mConnectingToDevice = false;
            mConnected = false;
            postConnectedStatus(deviceStatusHandlers, false, error);
            startAutoDiscovery();
        }
    };

    private IntentFilter getBluetoothDiscoveryIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        return intentFilter;
    }

    /**
     * Posts one message per handler, in registration order.
     */
    private void postConnectedStatus(final List<DeviceStatusHandler> deviceStatusHandlers,
                                     final boolean connected, final String error) {
        for (DeviceStatusHandler deviceStatusHandler : deviceStatusHandlers) {
            postConnectedStatus(deviceStatusHandler, connected, error);
        }
    }

    /**
     * Each call posts its own Runnable to the main looper. An error takes precedence over the
     * connected flag: for example, connected=false with error "x" leads to onError("x"), and
     * connected=true with no error leads to onConnected().
     */
    private void postConnectedStatus(final DeviceStatusHandler deviceStatusHandler,
                                     final boolean connected, final String error) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable work = new Runnable() {
            @Override
            public void run() {
                if (null != error) {
                    deviceStatusHandler.onError(error);
                } else if (connected) {
                    deviceStatusHandler.onConnected();
                } else {
                    deviceStatusHandler.onDisconnected();
                }
            }
        };

        handler.post(work);
    }
}
