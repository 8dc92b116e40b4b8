/*
 * Checks the helpers behind DeviceService: how a Bluetooth name maps to a reader type, how a
 * device is matched against a transport and type, how an unreadable saved device reads back, and
 * how the USB attachment monitor reports readers and can be stopped from inside one of its own
 * callbacks.
 */
package com.alnolix.ruadeviceservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;

import com.alnolix.ruadeviceservice.Host;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static Device bluetooth(String name) {
        // The type passed here is UNKNOWN, so any type in the results comes from the name alone.
        return new Device(DeviceType.UNKNOWN, CommunicationType.Bluetooth, name, "00:11:22:33:44:55");
    }

    private static DeviceType typeOf(String name) {
        return DeviceHelper.getDeviceTypeBasedOnBluetoothDeviceName(bluetooth(name));
    }

    @Test
    public void bluetoothNamesAreTypedByPrefix() {
        assertEquals(DeviceType.RP450c, typeOf("RP450-1"));
        assertEquals(DeviceType.RP45BT, typeOf("RP45BT-1"));
        assertEquals(DeviceType.MOBY9500, typeOf("MOB95-1"));
        assertEquals(DeviceType.UNKNOWN, typeOf("XYZ-1"));
        // A null name and a null device both give UNKNOWN rather than throwing.
        assertEquals(DeviceType.UNKNOWN, typeOf(null));
        assertEquals(DeviceType.UNKNOWN, DeviceHelper.getDeviceTypeBasedOnBluetoothDeviceName(null));
    }

    @Test
    public void matchChecksTransportAndBluetoothName() {
        Device usb = new Device(DeviceType.RP450c, CommunicationType.Usb, "/dev/bus/usb/001/002", "/dev/bus/usb/001/002");
        assertTrue(DeviceHelper.match(bluetooth("RP750-1"), CommunicationType.Bluetooth, DeviceType.RP750x));
        assertFalse(DeviceHelper.match(bluetooth("RP750-1"), CommunicationType.Bluetooth, DeviceType.RP450c));
        assertFalse(DeviceHelper.match(bluetooth("RP750-1"), CommunicationType.Usb, DeviceType.RP750x));
        // The USB device was created as RP450c but still matches RP750x, so for USB neither the
        // name nor the stored type decides the match.
        assertTrue(DeviceHelper.match(usb, CommunicationType.Usb, DeviceType.RP750x));
        // A null transport accepts any transport. The Bluetooth name still has to fit the type, as
        // the next line's false shows.
        assertTrue(DeviceHelper.match(usb, null, DeviceType.RP750x));
        assertFalse(DeviceHelper.match(bluetooth("RP750-1"), null, DeviceType.RP450c));
    }

    @Test
    public void unreadableSavedDeviceReadsBackAsNull() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // Text that is not JSON must read back as null.
        prefs.edit().putString("LAST_CONNECTED_DEVICE", "not json").commit();
        assertNull(SharedPrefHelper.getLastConnectedDevice(Host.app()));
        // JSON that is readable but has no name or identifier must also read back as null.
        prefs.edit().putString("LAST_CONNECTED_DEVICE", "{\"device_type\":\"RP750x\",\"comm_type\":\"Usb\"}").commit();
        assertNull(SharedPrefHelper.getLastConnectedDevice(Host.app()));
    }

    @Test
    public void monitorReportsReadersAndStandsBeingStoppedFromAListener() {
        final UsbDeviceAttachmentMonitor monitor = UsbDeviceAttachmentMonitor.getInstance();
        UsbDevice reader = Host.usbDevice("/dev/bus/usb/001/002", 0x26F1);
        UsbDevice other = Host.usbDevice("/dev/bus/usb/001/003", 0x1234);
        final List<String> log = new ArrayList<>();
        // Plugged before start, so no receiver hears these broadcasts. They only fill UsbManager's
        // list for the sticky report.
        Host.plug(other);
        Host.plug(reader);
        // The monitor is a shared singleton, so this listener unregisters itself and stops the
        // monitor from inside its own callback on the first live attachment.
        monitor.register(new UsbDeviceAttachmentMonitor.Listener() {
            @Override
            public void attached(UsbDevice usbDevice, boolean sticky) {
                log.add("attached " + sticky);
                if (!sticky) {
                    monitor.unregister(this);
                    monitor.stop();
                }
            }

            @Override
            public void detached(UsbDevice usbDevice) {
                log.add("detached");
            }
        });
        // Reports only the recognised reader, as "attached true"; the device with the other vendor
        // id is skipped.
        monitor.start(Host.app());
        Host.unplug(other);
        // The unplug of the other device adds nothing; this one logs "detached". The plug of the
        // other device below is ignored too.
        Host.unplug(reader);
        Host.plug(other);
        // Logs "attached false", and the listener then stops the monitor, so the final unplug
        // finds no receiver and logs nothing.
        Host.plug(reader);
        Host.unplug(reader);
        assertEquals(List.of("attached true", "detached", "attached false"), log);
        // Shows that stop, called from inside the callback, unregistered the broadcast receiver.
        assertEquals(0, Host.receiversFor(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }
}
