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
import android.hardware.usb.IUsbSerialReader;

import androidx.preference.PreferenceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.OutputStream;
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
                device.attach(getOutgoingDataStream(), new OutputStream() {
                    @Override
                    public void write(int b) {
                        writeIncomingData(new byte[]{(byte) b});
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        writeIncomingData(java.util.Arrays.copyOfRange(b, off, off + len));
                    }
                });
            }
            return claimed;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class BtLink extends ShadowBluetoothDevice {
        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            Detector device = detector;
            if (device != null) device.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }
    }
}
