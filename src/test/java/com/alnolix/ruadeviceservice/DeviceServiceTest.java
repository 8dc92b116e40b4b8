/*
 * Drives DeviceService on a Robolectric host. Each test binds a fresh service, chooses a reader
 * type and registers a handler that logs each status callback as a word. It then plugs, bonds or
 * drops readers through Host and compares the logged sequence. DeviceManager posts every answer to
 * the main looper, so a test calls Host.idle, or Host.send, which idles, before it checks what
 * arrived. Pairing outcomes go to a separate list, so they can be asserted apart from connection
 * events.
 */
package com.alnolix.ruadeviceservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;

import com.alnolix.ruadeviceservice.util.DeviceHelper;
import com.alnolix.ruadeviceservice.util.SharedPrefHelper;
import com.roam.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * DeviceHelper must recognise this vendor id as a reader, because the attach and detach
     * broadcasts behind the reconnect tests are only passed on for such devices. The device name
     * is the key DeviceManager looks up in UsbManager's device list, and it is also what is saved
     * as the last reader's identifier.
     */
    private final UsbDevice usbReader = Host.usbDevice("/dev/bus/usb/001/002", 0x26F1);
    /**
     * Its identifier is compared with the addresses of the bonded devices, so a test has to call
     * Host.bondReader(ADDRESS) before this reader counts as present.
     */
    private final Device bluetoothReader = new Device(DeviceType.RP750x, CommunicationType.Bluetooth, "RP750-1", ADDRESS);
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback logs one word, so a test can check both the order and the number of
     * transitions by comparing whole lists.
     */
    private final DeviceStatusHandler statusHandler = new DeviceStatusHandler() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onError(String error) {
            events.add("error");
        }
    };
    private final List<String> pairing = new ArrayList<>();
    private final AudioJackPairingListenerWithDevice pairingHandler = new AudioJackPairingListenerWithDevice() {
        @Override
        public void onPairConfirmation(String readerPasskey, String mobilePasskey, Device device) {
            // Records whether the two passkeys shown were equal, rather than the passkeys
            // themselves, because they are drawn at random.
            pairing.add("confirm " + readerPasskey.equals(mobilePasskey));
        }

        @Override
        public void onPairSucceeded(Device device) {
            pairing.add("succeeded");
        }

        @Override
        public void onPairNotSupported() {
            pairing.add("not supported");
        }

        @Override
        public void onPairFailed() {
            pairing.add("failed");
        }
    };
    /**
     * Kept so that a test can call destroy and drive onDestroy.
     */
    private ServiceController<DeviceService> controller;
    private DeviceService service;

    @Before
    public void bind() {
        // create runs onCreate before onBind is called, so each test gets a service that has
        // already started.
        controller = Robolectric.buildService(DeviceService.class).create();
        service = ((DeviceService.ServiceBinder) controller.get().onBind(new Intent())).getService();
    }

    /** Chooses the reader type and registers the status handler, which is told the state at once. */
    private void start(DeviceType deviceType) {
        service.setDeviceType(deviceType);
        service.registerStatusHandler(statusHandler);
        // Drops the state report that registration triggers, so events starts with the first real
        // transition.
        events.clear();
    }

    private void connectUsb() {
        start(DeviceType.RP750x);
        // The reader must be in UsbManager's list before connect, because presence is read when
        // connect is called. failedConnectReportsTheErrorAndReconnectsOnAttach leaves this step
        // out and gets an error instead.
        Host.plug(usbReader);
        service.connect(DeviceHelper.createUsbDevice(DeviceType.RP750x, usbReader));
        Host.idle();
    }

    private void connectAudioJack() {
        start(DeviceType.RP450c);
        ((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        service.connectViaAudiojack();
        Host.idle();
    }

    private static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void statusHandlerIsToldTheStateOnlyOnceTheTypeIsChosen() {
        // No type has been chosen yet, so registering reports nothing.
        service.registerStatusHandler(statusHandler);
        assertEquals(List.of(), events);
        service.unregisterStatusHandler(statusHandler);

        service.setDeviceType(DeviceType.RP750x);
        assertNotNull(service.getDeviceManager());
        service.registerStatusHandler(statusHandler);
        // Registers the same handler a second time; the expected single "disconnected" shows a
        // duplicate gets no further report.
        service.registerStatusHandler(statusHandler);
        assertEquals(List.of("disconnected"), events);
        assertThrows(IllegalArgumentException.class, () -> service.registerStatusHandler(null));
    }

    @Test
    public void connectsToUsbReader() {
        connectUsb();
        assertEquals(List.of("connected"), events);
        assertEquals(CommunicationType.Usb, service.getActiveComminicationType());
        // For a USB reader, the saved identifier is the device path.
        assertEquals(usbReader.getDeviceName(), SharedPrefHelper.getLastConnectedDevice(service).getIdentifier());
    }

    @Test
    public void connectsToBluetoothReaderAndSavesItAsTheLast() {
        start(DeviceType.RP750x);
        Host.bondReader(ADDRESS);
        service.connect(bluetoothReader);
        // Still false right after connect, because the connected answer has only been posted and
        // has not run yet.
        assertFalse(service.isConnected());
        Host.idle();
        assertTrue(service.isConnected());
        assertEquals(CommunicationType.Bluetooth, service.getActiveComminicationType());
        assertEquals(bluetoothReader.toString(), SharedPrefHelper.getLastConnectedDevice(service).toString());
    }

    @Test
    public void connectsViaAudioJack() {
        connectAudioJack();
        assertEquals(List.of("connected"), events);
        assertEquals(CommunicationType.AudioJack, service.getActiveComminicationType());
    }

    @Test
    public void searchReportsToTheLatestListenerUntilCancelled() {
        start(DeviceType.RP750x);
        BluetoothDevice bonded = Host.bondReader(ADDRESS);
        List<String> first = new ArrayList<>();
        List<String> latest = new ArrayList<>();
        // The second search replaces the first, so the first listener should hear nothing.
        service.search(false, recorder(first));
        service.search(true, recorder(latest));
        // The bonded reader's report was posted when the search started, and it arrives during
        // this send's idle, ahead of the found device. That gives [ADDRESS, "...66", "complete"].
        Host.send(found(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")));
        Host.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(List.of(), first);
        assertEquals(List.of(ADDRESS, "00:11:22:33:44:66", "complete"), latest);

        // After cancelSearch the receiver is gone, so the found and finished broadcasts below add
        // nothing and the size stays 3.
        service.search(false, recorder(latest));
        service.cancelSearch();
        Host.send(found(bonded));
        Host.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(3, latest.size());
    }

    private static SearchListener recorder(List<String> log) {
        return new SearchListener() {
            @Override
            public void onDeviceDiscovered(Device device) {
                log.add(device.getIdentifier());
            }

            @Override
            public void onDiscoveryComplete() {
                log.add("complete");
            }
        };
    }

    @Test
    public void pairsRp450cAndConnectsToIt() {
        connectAudioJack();
        service.requestPairing();
        Host.idle();
        // Registered after the confirmation was already delivered, yet "confirm true" is expected,
        // so the service has to hold the pending confirmation and hand it to a handler registered
        // later.
        service.registerPairingHandler(pairingHandler);
        service.confirmPairing(true);
        Host.idle();
        assertEquals(List.of("confirm true", "succeeded"), pairing);
        // The expected second "connected" means a successful pairing is followed by a reconnect.
        assertEquals(List.of("connected", "disconnected", "connected"), events);
    }

    @Test
    public void savedPairingOutcomeIsReplayedOnceToTheNextHandler() {
        service.setDeviceType(DeviceType.RP750x);
        service.requestPairing();
        Host.idle();
        // While the type is RP750x, registering a pairing handler is expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> service.registerPairingHandler(pairingHandler));
        service.setDeviceType(DeviceType.RP450c);
        assertThrows(IllegalArgumentException.class, () -> service.registerPairingHandler(null));
        service.registerPairingHandler(pairingHandler);
        // The second registration must not replay "not supported" again, so a saved outcome is
        // handed over only once.
        service.registerPairingHandler(pairingHandler);

        service.unregisterPairingHandler();
        // Now RP450c, but not on the audio jack, so the outcome is "failed".
        service.requestPairing();
        Host.idle();
        service.registerPairingHandler(pairingHandler);

        service.unregisterPairingHandler();
        connectAudioJack();
        service.requestPairing();
        // Called before idle. This works because requestPairing sets the pairing device at once.
        // Only "succeeded" is expected on replay, not the confirmation, so only the latest outcome
        // is kept.
        service.confirmPairing(true);
        Host.idle();
        service.registerPairingHandler(pairingHandler);
        assertEquals(List.of("not supported", "failed", "succeeded"), pairing);
    }

    @Test
    public void reconnectsOverBluetoothWhenTheDroppedReaderIsFoundAgain() {
        start(DeviceType.RP750x);
        BluetoothDevice reader = Host.bondReader(ADDRESS);
        service.connect(bluetoothReader);
        Host.idle();
        // The drop is expected to make the service start Bluetooth discovery, which the next
        // assertion checks.
        Host.send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A found broadcast for the dropped reader reconnects it. The send's idle delivers the
        // "connected".
        Host.send(found(reader));
        assertEquals(List.of("connected", "disconnected", "connected"), events);
    }

    @Test
    public void reconnectsOverUsbWhenTheReaderIsPluggedInAgain() {
        connectUsb();
        // The detach broadcast makes DeviceManager release the reader, which posts "disconnected"
        // and is delivered within the send.
        Host.unplug(usbReader);
        assertFalse(service.isConnected());
        Host.plug(usbReader);
        assertEquals(List.of("connected", "disconnected", "connected"), events);
    }

    @Test
    public void failedConnectReportsTheErrorAndReconnectsOnAttach() {
        start(DeviceType.RP750x);
        // The reader was never plugged, so DeviceManager posts an error. The service is then
        // expected to watch for attachment and connect once the reader is plugged.
        service.connect(DeviceHelper.createUsbDevice(DeviceType.RP750x, usbReader));
        Host.idle();
        assertEquals(List.of("error"), events);
        Host.plug(usbReader);
        assertEquals(List.of("error", "connected"), events);
    }

    @Test
    public void autoDiscoveryStartsOnceOnlyWithBluetoothOnAndNoConnectPending() {
        // An audio jack connection stays pending, so its drop starts no USB watch.
        connectAudioJack();
        Host.send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(List.of("connected", "disconnected"), events);
        assertEquals(0, Host.receiversFor(UsbManager.ACTION_USB_DEVICE_ATTACHED));

        // bondReader has not been called in this test yet, so this failed connect must not
        // register any receiver for found devices.
        service.connect(bluetoothReader);
        Host.idle();
        assertEquals(0, Host.receiversFor(BluetoothDevice.ACTION_FOUND));

        // Switches Bluetooth on but bonds only another address, so each connect below fails. Two
        // failures must still leave exactly one discovery receiver.
        Host.bondReader("00:11:22:33:44:66");
        service.connect(bluetoothReader);
        Host.idle();
        service.connect(bluetoothReader);
        Host.idle();
        assertEquals(1, Host.receiversFor(BluetoothDevice.ACTION_FOUND));
    }

    @Test
    public void releasedReaderIsNotReconnected() {
        connectUsb();
        service.release();
        Host.idle();
        // The reader is still plugged from connectUsb, and this sends the attach broadcast again.
        // After release it must not reconnect.
        Host.plug(usbReader);

        // Released while the service watches for the reader's return.
        service.connect(DeviceHelper.createUsbDevice(DeviceType.RP750x, usbReader));
        Host.idle();
        Host.unplug(usbReader);
        // Here there is no reader to release, so this release only has to stop the watch. The plug
        // after it adds no "connected".
        service.release();
        Host.plug(usbReader);
        assertEquals(List.of("connected", "disconnected", "connected", "disconnected"), events);
    }

    @Test
    public void destroyReleasesTheReaderForGood() {
        connectUsb();
        // Destroy is expected to release the reader. Its "disconnected" is posted, so the idle is
        // needed before the checks.
        controller.destroy();
        Host.idle();
        assertFalse(service.isConnected());
        assertEquals(List.of("connected", "disconnected"), events);
    }

    @Test
    public void scanForADroppedReaderStopsOnAClientConnectOrDestroy() {
        start(DeviceType.RP750x);
        BluetoothDevice reader = Host.bondReader(ADDRESS);
        Intent dropped = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, reader);
        service.connect(bluetoothReader);
        Host.idle();
        Host.send(dropped);
        // A client connect during the scan reconnects the reader. The scan has to stop, so the
        // finished broadcast below must leave discovery off.
        service.connect(bluetoothReader);
        Host.idle();
        Host.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(service.isConnected());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // A second drop starts another scan, and destroy has to cancel it and unregister its
        // receiver.
        Host.send(dropped);
        controller.destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(0, Host.receiversFor(BluetoothDevice.ACTION_FOUND));
    }
}
