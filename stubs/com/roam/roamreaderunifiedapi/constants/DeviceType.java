/*
 * Stand-in for the card-reader SDK: the reader models.
 */
package com.roam.roamreaderunifiedapi.constants;

public enum DeviceType {
    RP450c, RP750x, MOBY3000, MOBY8500, MOBY9500, RP45BT, UNKNOWN;

    /** Reads back what toString gave; any other string is UNKNOWN. */
    public static DeviceType getEnum(String value) {
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
