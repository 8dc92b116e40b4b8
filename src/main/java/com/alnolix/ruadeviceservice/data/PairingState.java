/*
 * Holds one pairing outcome as immutable data: three flags, a reader-side and a mobile-side
 * passkey, and the device involved. Every field is set once by the constructor and is only read
 * afterwards.
 */
package com.alnolix.ruadeviceservice.data;

import com.roam.roamreaderunifiedapi.data.Device;

public class PairingState {
    private boolean isPaired;
    private boolean isConfirmation;
    private boolean isNotSupported;
    private String readerPasskey;
    private String mobilePasskey;
    private Device pairedDevice;

    /**
     * Arguments map one-to-one onto fields in order. The flags are independent, so several may be
     * true together, and any reference may be null.
     */
    public PairingState(boolean isPaired, boolean isConfirmation, boolean isNotSupported, String readerPasskey, String mobilePasskey, Device pairedDevice) {
        this.isPaired = isPaired;
        this.isConfirmation = isConfirmation;
        this.isNotSupported = isNotSupported;
        this.readerPasskey = readerPasskey;
        this.mobilePasskey = mobilePasskey;
        this.pairedDevice = pairedDevice;
    }

    public boolean isPaired() {
        return isPaired;
    }

    public boolean isConfirmation() {
        return isConfirmation;
    }

    public boolean isNotSupported() {
        return isNotSupported;
    }

    public String getReaderPasskey() {
        return readerPasskey;
    }

    public String getMobilePasskey() {
        return mobilePasskey;
    }

    public Device getPairedDevice() {
        return pairedDevice;
    }
}
