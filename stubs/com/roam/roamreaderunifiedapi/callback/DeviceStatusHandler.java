/*
 * Stand-in for the card-reader SDK: told when the reader connects, drops or fails to connect.
 */
package com.roam.roamreaderunifiedapi.callback;

public interface DeviceStatusHandler {

    void onConnected();

    void onDisconnected();

    void onError(String error);
}
