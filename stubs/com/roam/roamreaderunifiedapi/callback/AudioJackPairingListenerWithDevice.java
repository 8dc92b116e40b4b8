/*
 * Stand-in for the card-reader SDK: the outcomes of pairing a reader over the audio jack.
 */
package com.roam.roamreaderunifiedapi.callback;

import com.roam.roamreaderunifiedapi.data.Device;

public interface AudioJackPairingListenerWithDevice {

    void onPairConfirmation(String readerPasskey, String mobilePasskey, Device device);

    void onPairSucceeded(Device device);

    void onPairNotSupported();

    void onPairFailed();
}
