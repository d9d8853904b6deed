package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android (not served by the registry): only what UsbInterface and
 * SerialInputOutputManager use. One serial port of a USB device.
 */
public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    /**
     * Claims the port's interfaces on an opened connection.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Writes all of src, waiting up to timeout ms for each packet.
     */
    void write(byte[] src, int timeout) throws IOException;

    /**
     * Waits for the next packet from the device and returns its length.
     */
    int read(byte[] dest) throws IOException;

    void close() throws IOException;
}
