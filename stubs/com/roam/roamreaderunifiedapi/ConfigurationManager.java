/*
 * Stand-in for the card-reader SDK: holds the device that the next DeviceManager.initialize
 * connects to.
 */
package com.roam.roamreaderunifiedapi;

import com.roam.roamreaderunifiedapi.data.Device;

public class ConfigurationManager {

    Device mActiveDevice;

    public void activateDevice(Device device) {
        mActiveDevice = device;
    }
}
