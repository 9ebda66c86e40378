// A small stand-in for felHR85's UsbSerial library (com.felhr.usbserial), written for this project
// from its callers (services/UsbService): the line settings it passes and the read callback.
package com.felhr.usbserial;

public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int FLOW_CONTROL_OFF = 0;

    /** Receives the bytes that come in from the far end of the line. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
