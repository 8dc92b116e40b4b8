/*
 * Stand-in for the card-reader SDK: how a reader is reached.
 */
package com.roam.roamreaderunifiedapi.constants;

public enum CommunicationType {
    Usb, Bluetooth, AudioJack, UNKNOWN;

    /** Reads back what toString gave; any other string is UNKNOWN. */
    public static CommunicationType getEnum(String value) {
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
