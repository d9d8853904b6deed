/*
 * Connects to a USB serial adapter through the usb-serial-for-android library and passes its
 * traffic and errors to the base class. The constructor does the whole setup in order: find
 * drivers, request permission, open the device, open the first port and set it to 115200 baud 8N1,
 * then start a SerialInputOutputManager. That manager reads on its own thread and calls back into
 * onNewData and onRunError. Writes go straight to the port, and close stops the manager before it
 * closes the port and then the connection.
 */
package ru.ixsatia.uavconfdetector;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.List;

public class UsbInterface extends SerialInterfaceAdapter implements SerialInputOutputManager.Listener{

    public static final String INTENT_ACTION_USB_PERMISSION = "ru.ixsatia.uavconfdetector.USB_PERMISSION";
    public static final String TAG = "UAV24";

    /**
     * Set only by close and read by isClosed; once true it stays true for this instance.
     */
    private boolean closed = false;

    UsbDeviceConnection connection;
    UsbSerialPort port;
    SerialInputOutputManager usbIoManager;

    /**
     * Throws IOException when no driver is found, when openDevice returns null, or when the port
     * cannot be opened or configured. In the last case the port and connection are closed before
     * the exception is rethrown, so the device is not left held.
     */
    public UsbInterface(Activity activity) throws IOException {
        Context context = activity.getApplicationContext();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (availableDrivers.isEmpty()) {
            throw new IOException(context.getString(R.string.no_available_devices));
        }

        // Open a connection to the first available driver.
        Log.d(TAG, "availableDrivers count: " + availableDrivers.size());
        // With several adapters attached, only the first driver found is used, and only its first
        // port.
        UsbSerialDriver driver = availableDrivers.get(0);
        UsbDevice device = driver.getDevice();

        Intent intent = new Intent(INTENT_ACTION_USB_PERMISSION);
        // requestPermission only asks and returns at once. openDevice is called right after, so if
        // permission is not yet granted it returns null and the constructor throws.
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException(context.getString(R.string.error_connecting_to_the_device));
        }
        Log.d(TAG, "driver ports count: " + driver.getPorts().size());
        port = driver.getPorts().get(0);
        try {
            port.open(connection);
            // 115200 baud, 8 data bits, one stop bit, no parity.
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            try {
                port.close();
            } catch (IOException ignored) {
            }
            connection.close();
            throw e;
        }
        // Once started, the manager reads on its own thread, so onNewData and onRunError run off
        // the thread that built this object.
        usbIoManager = new SerialInputOutputManager(port, this);
        usbIoManager.start();
    }

    @Override
    public synchronized void sendBytes(byte[] bytes, int length) throws IOException {
        port.write(bytes, length);
    }

    @Override
    public String getName() {
        return "USB";
    }

    @Override
    public void close() throws IOException {
        // The flag is set first, so isClosed reports true even if a later step throws. Stopping
        // the manager before closing the port keeps its read loop off a closed port.
        closed = true;
        usbIoManager.stop();
        port.close();
        connection.close();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void onNewData(byte[] data) {
        processNewData(data);
    }

    @Override
    public void onRunError(Exception e) {
        // Errors from the background read loop are logged and then passed on through fireError.
        Log.e(TAG, "onRunError: "+ e.getMessage());
        fireError(e);
    }
}
