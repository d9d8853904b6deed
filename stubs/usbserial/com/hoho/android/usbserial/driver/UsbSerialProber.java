package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android (not served by the registry): only what UsbInterface uses.
 * Finds attached devices that have an interface with a bulk IN and a bulk OUT endpoint (a CDC ACM
 * data interface, for example); each becomes a driver with one port over those endpoints. Reads
 * go through UsbRequest, one max-packet at a time (Robolectric's ShadowUsbRequest returns only
 * when the whole requested length has arrived, so a test device gives its IN endpoint
 * maxPacketSize 1).
 */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface data = device.getInterface(i);
                UsbEndpoint in = bulkEndpoint(data, UsbConstants.USB_DIR_IN);
                UsbEndpoint out = bulkEndpoint(data, UsbConstants.USB_DIR_OUT);
                if (in != null && out != null) {
                    drivers.add(new BulkSerialPort(device, data, in, out));
                    break;
                }
            }
        }
        return drivers;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == direction) return e;
        }
        return null;
    }

    /**
     * A device with a single port, so the driver is its own port.
     */
    private static class BulkSerialPort implements UsbSerialDriver, UsbSerialPort {
        private static final int SET_LINE_CODING = 0x20;
        private static final int MAX_BULK = 16384;

        private final UsbDevice device;
        private final UsbInterface data;
        private final UsbEndpoint in;
        private final UsbEndpoint out;
        private UsbDeviceConnection connection;
        private UsbRequest request;

        BulkSerialPort(UsbDevice device, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
            this.device = device;
            this.data = data;
            this.in = in;
            this.out = out;
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return List.of(this);
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (!connection.claimInterface(data, true)) throw new IOException("Could not claim the data interface");
            this.connection = connection;
            request = new UsbRequest();
            if (!request.initialize(connection, in)) throw new IOException("Could not init the read request");
        }

        /**
         * CDC SET_LINE_CODING to the device's communication interface; a device without one
         * keeps its own settings.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface control = device.getInterface(i);
                if (control.getInterfaceClass() != UsbConstants.USB_CLASS_COMM) continue;
                byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                        (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
                int type = UsbConstants.USB_TYPE_CLASS | 0x01; // host to device, class, interface
                if (connection.controlTransfer(type, SET_LINE_CODING, 0, control.getId(), coding, coding.length, 5000) < 0)
                    throw new IOException("SET_LINE_CODING failed");
                return;
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            for (int offset = 0; offset < src.length; ) {
                int n = connection.bulkTransfer(out, src, offset, Math.min(src.length - offset, MAX_BULK), timeout);
                if (n <= 0) throw new IOException("Error writing " + (src.length - offset) + " bytes");
                offset += n;
            }
        }

        @Override
        public int read(byte[] dest) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!request.queue(buffer, Math.min(dest.length, in.getMaxPacketSize())) || connection.requestWait() != request)
                throw new IOException("Read failed");
            return buffer.position();
        }

        @Override
        public void close() {
            request.cancel();
            request.close();
            connection.releaseInterface(data);
        }
    }
}
