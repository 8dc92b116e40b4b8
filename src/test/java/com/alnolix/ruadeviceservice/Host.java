/*
 * Each helper that changes the host then drains the main looper, so answers posted in response are
 * delivered before the caller asserts. Presence of a USB device is changed in UsbManager's list
 * before its broadcast goes out, so receivers that read the list see the new state.
 */
package com.alnolix.ruadeviceservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Puts readers on the Robolectric host, sends the system's broadcasts and lets posted events arrive. */
public final class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static UsbDevice usbDevice(String name, int vendorId) {
        // Only the name and vendor id vary. The name is the key UsbManager lists the device under.
        return new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, null, null, "1",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public static void plug(UsbDevice usbDevice) {
        // Adds the device to UsbManager's list before the attach broadcast, so a receiver that
        // reads getDeviceList already finds it.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    public static void unplug(UsbDevice usbDevice) {
        // Removes the device from the list first, so a detach handler no longer sees it as
        // present.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** Switches Bluetooth on with one bonded reader at that address. */
    public static BluetoothDevice bondReader(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = bluetoothAdapter.getRemoteDevice(address);
        shadowOf(bluetoothAdapter).setEnabled(true);
        // This replaces the whole bonded set, so bonding a second address unbonds the first.
        shadowOf(bluetoothAdapter).setBondedDevices(Collections.singleton(reader));
        return reader;
    }

    public static void send(Intent intent) {
        // Idles afterwards, so answers that receivers post in reaction arrive before send returns.
        app().sendBroadcast(intent);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static long receiversFor(String action) {
        // Counts the registered receivers whose filter includes the action. Tests use it to check
        // that a receiver was removed or registered only once.
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(action)).count();
    }
}
