/*
 * Maps reader devices to the types and comparisons the rest of the service uses. USB devices are
 * recognised by vendor ID and wrapped under their system device name. Bluetooth devices are typed
 * purely by their advertised name prefix, and that typing drives match.
 */
package com.alnolix.ruadeviceservice.util;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

public class DeviceHelper {

    private static final String BT_PREFIX_RP450 = "RP4";
    private static final String BT_PREFIX_RP750 = "RP7";
    private static final String BT_PREFIX_MOBY3000 = "MOB3";
    private static final String BT_PREFIX_MOBY8500 = "MOB85";
    private static final String BT_PREFIX_MOBY9500 = "MOB95";
    private static final String BT_PREFIX_RP45BT = "RP45BT";


    /**
     * The USB device name serves as both display name and identifier, so identifier lookups for
     * USB readers compare against that path-like name.
     */
    public static Device createUsbDevice(DeviceType deviceType, UsbDevice usbDevice) {
        return new Device(deviceType, CommunicationType.Usb, usbDevice.getDeviceName(), usbDevice.getDeviceName());
    }

    public static boolean isIngenicoDevice(UsbDevice usbDevice) {
        // Null yields false rather than an exception, and only the vendor ID is checked, never the
        // product ID.
        return null != usbDevice && 0x26F1 == usbDevice.getVendorId();
    }

    public static DeviceType getDeviceTypeBasedOnBluetoothDeviceName(Device device) {
        String deviceName = null != device ? device.getName() : null;
        if (null != deviceName)
            if (deviceName.startsWith(BT_PREFIX_RP450) && !deviceName.startsWith(BT_PREFIX_RP45BT))
                return DeviceType.RP450c;
            else if (deviceName.startsWith(BT_PREFIX_RP750))
                return DeviceType.RP750x;
            else if (deviceName.startsWith(BT_PREFIX_MOBY3000))
                return DeviceType.MOBY3000;
            else if (deviceName.startsWith(BT_PREFIX_MOBY8500))
                return DeviceType.MOBY8500;
            else if (deviceName.startsWith(BT_PREFIX_MOBY9500))
                return DeviceType.MOBY9500;
            else if (deviceName.startsWith(BT_PREFIX_RP45BT))
                return DeviceType.RP45BT;

        // Reached for a null device, a null name or an unrecognised prefix.
        return DeviceType.UNKNOWN;
    }

    /**
     * A Device's identifier is compared with the Bluetooth MAC address; a non-null Device with a
     * null identifier throws here.
     */
    public static boolean compare(Device ingenicoDevice, BluetoothDevice bluetoothDevice) {
        return
                ingenicoDevice != null &&
                bluetoothDevice != null &&
                ingenicoDevice.getIdentifier().equals(bluetoothDevice.getAddress());
    }

    /**
     * A null communicationType accepts any USB device but still requires a Bluetooth device's name
     * to type as deviceType. Otherwise the transport must match, and only Bluetooth checks the
     * name; e.g. Usb with RP750x accepts any USB reader.
     */
    public static boolean match(Device ingenicoDevice, CommunicationType communicationType, DeviceType deviceType) {
        if (communicationType == null)
            if (ingenicoDevice.getConnectionType() == CommunicationType.Bluetooth)
                return deviceType == getDeviceTypeBasedOnBluetoothDeviceName(ingenicoDevice);
            else
                return true;
        else return communicationType == ingenicoDevice.getConnectionType() &&
                    (communicationType == CommunicationType.Usb ||
                    deviceType == getDeviceTypeBasedOnBluetoothDeviceName(ingenicoDevice)
                    );
    }

}
