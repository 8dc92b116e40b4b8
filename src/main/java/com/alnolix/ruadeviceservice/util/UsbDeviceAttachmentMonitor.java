/*
 * Reports reader devices as they are attached to or detached from USB, for DeviceService's
 * auto-reconnect. On start each reader already attached is reported as a sticky attachment. A
 * listener may unregister it and stop it from inside its own callback.
 */
package com.alnolix.ruadeviceservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbDeviceAttachmentMonitor {

    public interface Listener {
        void attached(UsbDevice usbDevice, boolean sticky);

        void detached(UsbDevice usbDevice);
    }

    private static final UsbDeviceAttachmentMonitor sInstance = new UsbDeviceAttachmentMonitor();

    /** Copied on write, so a listener can unregister while the others are being called. */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /** The context the receiver is registered with; null while stopped. */
    private Context mContext;

    public static UsbDeviceAttachmentMonitor getInstance() {
        return sInstance;
    }

    public void register(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregister(Listener listener) {
        mListeners.remove(listener);
    }

    public void start(Context context) {
        mContext = context;
        IntentFilter intentFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, intentFilter);

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            notifyAttached(usbDevice, true);
        }
    }

    public void stop() {
        if (mContext != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mContext = null;
        }
    }

    private void notifyAttached(UsbDevice usbDevice, boolean sticky) {
        if (DeviceHelper.isIngenicoDevice(usbDevice)) {
            for (Listener listener : mListeners) {
                listener.attached(usbDevice, sticky);
            }
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                notifyAttached(usbDevice, false);
            } else if (DeviceHelper.isIngenicoDevice(usbDevice)) {
                for (Listener listener : mListeners) {
                    listener.detached(usbDevice);
                }
            }
        }
    };
}
