/*
 * Stand-in for the card-reader SDK: told of each reader a search finds and of the search's end.
 */
package com.roam.roamreaderunifiedapi.callback;

import com.roam.roamreaderunifiedapi.data.Device;

public interface SearchListener {

    void onDeviceDiscovered(Device device);

    void onDiscoveryComplete();
}
