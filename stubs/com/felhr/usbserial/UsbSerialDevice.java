// A small stand-in for felHR85's UsbSerial library (com.felhr.usbserial), written for this project
// from its callers (services/UsbService). No USB chip is driven: the "line" ends in the static
// farEnd hook, where a stand-in drive can plug in. Without one, written bytes reach no drive.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Looper;

/**
 * One serial port on a USB device. Bytes given to write() go to {@link #farEnd} (on the writer's
 * thread) while the port is open; the far end answers through {@link #deliver(byte[])}, which
 * hands the bytes to the read callback on the main looper.
 */
public class UsbSerialDevice implements UsbSerialInterface {

    /** The other end of the serial line, e.g. a stand-in drive. */
    public interface FarEnd {
        void onWrite(UsbSerialDevice port, byte[] data);
    }

    /** Where written bytes go; null means they reach nothing. */
    public static FarEnd farEnd;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean open;
    private volatile UsbReadCallback callback;
    private volatile int baudRate, parity;

    private UsbSerialDevice() {
    }

    /** Any device is taken as a serial adapter; the connection may be null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return new UsbSerialDevice();
    }

    public boolean open() {
        open = true;
        return true;
    }

    // Baud rate and parity are kept for the far end to check (a drive answers only at its own
    // settings); the other settings have no effect here.
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getParity() {
        return parity;
    }

    public void setFlowControl(int flowControl) {
    }

    public int read(UsbReadCallback callback) {
        this.callback = callback;
        return 0;
    }

    public void write(byte[] buffer) {
        FarEnd end = farEnd;
        if (open && end != null) {
            end.onWrite(this, buffer.clone());
        }
    }

    public void close() {
        open = false;
        callback = null;
    }

    /** Far end side: passes bytes to the read callback on the main looper, if the port is still open then. */
    public void deliver(final byte[] data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UsbReadCallback reader = callback;
                if (open && reader != null) {
                    reader.onReceivedData(data);
                }
            }
        });
    }
}
