/*
 * Stand-in for the card-reader SDK: one reader, by model, communication type, name and identifier
 * (the system's device name for USB, the address for Bluetooth).
 */
package com.roam.roamreaderunifiedapi.data;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

/**
 * Keeps four fields fixed at construction; toString prints model, communication type, name and the
 * identifier in parentheses.
 */
public class Device {

    private final DeviceType mDeviceType;
    private final CommunicationType mConnectionType;
    private final String mName;
    private final String mIdentifier;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        mDeviceType = deviceType;
        mConnectionType = connectionType;
        mName = name;
        mIdentifier = identifier;
    }

    public static Device newAudioJackDeviceInstance(DeviceType deviceType) {
        return new Device(deviceType, CommunicationType.AudioJack, deviceType + " audio jack", "audiojack");
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public CommunicationType getConnectionType() {
        return mConnectionType;
    }

    public String getName() {
        return mName;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String toString() {
        return mDeviceType + " " + mConnectionType + " " + mName + " (" + mIdentifier + ")";
    }
}
