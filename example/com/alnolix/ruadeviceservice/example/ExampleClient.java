/*
 * An example client of DeviceService, run under Robolectric, which is the Android host here. It
 * puts one bonded Bluetooth reader on the host, then does a client app's part: gets the service
 * through onBind and ServiceBinder, chooses a reader type, registers a status handler, connects
 * and prints what comes back. Run it with: mvn -q test -Dtest=ExampleClient
 */
package com.alnolix.ruadeviceservice.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.alnolix.ruadeviceservice.DeviceService;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExampleClient {

    private static final String READER_ADDRESS = "00:11:22:33:44:55";

    @Test
    public void run() {
        // The host: Bluetooth switched on, with the reader bonded.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetoothAdapter).setEnabled(true);
        shadowOf(bluetoothAdapter).setBondedDevices(Collections.singleton(bluetoothAdapter.getRemoteDevice(READER_ADDRESS)));

        // The client.
        DeviceService.ServiceBinder binder = (DeviceService.ServiceBinder)
                Robolectric.buildService(DeviceService.class).create().get().onBind(new Intent());
        final DeviceService service = binder.getService();
        service.setDeviceType(DeviceType.RP750x);
        service.registerStatusHandler(new DeviceStatusHandler() {
            @Override
            public void onConnected() {
                System.out.println("Connected over " + service.getActiveComminicationType());
            }

            @Override
            public void onDisconnected() {
                System.out.println("Disconnected");
            }

            @Override
            public void onError(String error) {
                System.out.println("Error: " + error);
            }
        });
        Device reader = new Device(DeviceType.RP750x, CommunicationType.Bluetooth, "RP750-1", READER_ADDRESS);
        System.out.println("Connecting to " + reader);
        service.connect(reader);

        // Lets the reader's answer, posted to the main looper, arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
