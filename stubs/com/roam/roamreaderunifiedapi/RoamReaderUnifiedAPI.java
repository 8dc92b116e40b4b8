/*
 * Stand-in for the card-reader SDK, which cannot be had here: its entry point, giving a new
 * DeviceManager for a reader type.
 */
package com.roam.roamreaderunifiedapi;

import com.roam.roamreaderunifiedapi.constants.DeviceType;

public class RoamReaderUnifiedAPI {

    public static DeviceManager getDeviceManager(DeviceType deviceType) {
        return new DeviceManager(deviceType);
    }
}
