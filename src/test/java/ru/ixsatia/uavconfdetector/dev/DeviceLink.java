package ru.ixsatia.uavconfdetector.dev;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.hardware.usb.IUsbSerialReader;

import androidx.preference.PreferenceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import standin.detector.Detector;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plugs the detector stand-in into what a phone would have: a USB serial device attached, or a
 * paired Bluetooth SPP device. The two shadows hand each new link's streams to {@link #detector};
 * the app itself finds, opens and talks to the device.
 */
public final class DeviceLink {

    public static volatile Detector detector;

    private DeviceLink() {
    }

    /** The detector plugged in over USB (a bulk IN/OUT data interface, as a CDC serial port has). */
    public static void plugUsb(Context context, Detector device) {
        detector = device;
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{data});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0,
                "ixsatia", "detector", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
    }

    /** The detector paired over Bluetooth, chosen in the app's settings as a user does. */
    public static void pairBluetooth(Context context, Detector device, String mac) {
        detector = device;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("cfgInterfaceType", "BLUETOOTH").putString("cfgBtMac", mac).commit();
    }

    @Implements(android.hardware.usb.UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            Detector device = detector;
            if (device != null) {
                device.attach(lasting(getOutgoingDataStream()), new OutputStream() {
                    @Override
                    public void write(int b) {
                        writeIncomingData(new byte[]{(byte) b});
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        writeIncomingData(java.util.Arrays.copyOfRange(b, off, off + len));
                    }

                    /** The app's pending read sees the answer at once (a pipe's reader otherwise notices it only within a second). */
                    @Override
                    public void flush() throws IOException {
                        Object listener = ReflectionHelpers.getField(UsbLink.this, "dataListener");
                        if (listener != null) ((OutputStream) ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "this$0"), "incomingDataPipedOutputStream")).flush();
                    }

                    /** The device is gone: the app's pending read fails, as on an unplug. */
                    @Override
                    public void close() {
                        Object listener = ReflectionHelpers.getField(UsbLink.this, "dataListener");
                        if (listener != null) ((UsbRequest) ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest")).close();
                    }
                });
            }
            return claimed;
        }

        /** What the app wrote reaches the device before the port is released, as a USB write is done when it returns. */
        @Override
        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            try {
                for (long end = System.currentTimeMillis() + 1000; getOutgoingDataStream().available() > 0 && System.currentTimeMillis() < end; )
                    Thread.sleep(5);
            } catch (IOException | InterruptedException ignored) {
            }
            return super.releaseInterface(intf);
        }

        /** The device reads a write at once (a pipe's reader otherwise notices it only within a second). */
        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            int n = super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            try {
                ((OutputStream) ReflectionHelpers.getField(this, "outgoingDataPipedOutputStream")).flush();
            } catch (IOException ignored) {
            }
            return n;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class BtLink extends ShadowBluetoothDevice {
        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            reset(); // a new socket for each connection, not the shadow's one shared socket
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            Detector device = detector;
            if (device != null) {
                PipedOutputStream toDevice = new PipedOutputStream() {
                    // the device gets each write at once (a pipe's reader otherwise notices it only within a second)
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        super.write(b, off, len);
                        flush();
                    }
                };
                PipedInputStream atDevice = new PipedInputStream(toDevice);
                shadow.setOutputStream(toDevice);
                device.attach(lasting(atDevice), shadow.getInputStreamFeeder());
            }
            return socket;
        }
    }

    /**
     * What the app writes, as the device reads it: a pipe reports "Write end dead" / "Pipe broken"
     * once the thread that last wrote has ended, and the app writes from short-lived threads.
     */
    private static InputStream lasting(InputStream pipe) {
        return new FilterInputStream(pipe) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    try {
                        return super.read(b, off, len);
                    } catch (IOException e) {
                        if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) throw e;
                    }
                }
            }
        };
    }
}
