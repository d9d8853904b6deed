/*
 * Serial link over classic Bluetooth to the device whose address is stored in the cfgBtMac
 * preference. The constructor checks the address and asks the user to turn Bluetooth on if it is
 * off. It then opens a SerialSocket with this object as listener and blocks up to five seconds
 * until onSerialConnect wakes it. After that, incoming bytes go to the inherited processNewData,
 * socket errors go to fireError, and writes go straight to the socket.
 */
package ru.ixsatia.uavconfdetector;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayDeque;

import ru.ixsatia.uavconfdetector.bluetooth.SerialListener;
import ru.ixsatia.uavconfdetector.bluetooth.SerialSocket;

public class BtInterface extends SerialInterfaceAdapter implements SerialListener {
    private static final String TAG = "UAV24";
    /**
     * Request code passed to startActivityForResult, so the activity's result handler can match
     * the enable request.
     */
    public static final int REQUEST_ENABLE_BT = 1002;
    private static final long CONNECTION_TIMEOUT = 5000; // milliseconds

    final SerialSocket socket;

    public BtInterface(Activity activity) throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String address = prefs.getString("cfgBtMac", "");

        // An unset address fails before any Bluetooth call. It uses its own exception type,
        // separate from the plain IOException used for timeouts.
        if (address.isEmpty()) {
            throw new BtMacNotFoundException(activity.getApplicationContext()
                    .getString(R.string.bluetooth_address_not_set));
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } catch (SecurityException e) {
                throw new IOException(activity.getApplicationContext()
                        .getString(R.string.no_bluetooth_permission));
            }
        }

        try {
            // getRemoteDevice accepts only upper-case hex addresses and throws
            // IllegalArgumentException on a malformed one. That exception is rethrown below as
            // BtIllegalMacAddress.
            BluetoothDevice device = btAdapter.getRemoteDevice(address.toUpperCase());
            socket = new SerialSocket(activity.getApplicationContext(), device);
            // connect registers this object as listener. The wait below relies on onSerialConnect
            // arriving through it.
            socket.connect(this);

            waitConnection(activity.getApplicationContext()
                    .getString(R.string.bluetooth_timeout));
        } catch (IllegalArgumentException e) {
            throw new BtIllegalMacAddress(e.getMessage());
        }
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
    }

    @Override
    public synchronized void sendBytes(byte[] bytes, int timeout) throws IOException {
        socket.write(bytes);
    }

    @Override
    public String getName() {
        return "Bluetooth";
    }

    @Override
    public void close() throws IOException {
        socket.disconnect();
    }

    @Override
    public boolean isClosed() {
        // Counts as closed until the socket reports a connection, which is how waitConnection
        // detects success.
        return (socket == null || !socket.isConnected());
    }

    @Override
    public void onSerialConnect() {
        // Wakes the constructor blocked in waitConnection. It must lock the same socket object
        // that the wait uses.
        synchronized (socket) {
            socket.notifyAll();
        }
    }

    @Override
    public void onSerialConnectError(Exception e) {
        fireError(e);
    }

    @Override
    public void onSerialRead(byte[] data) {
        processNewData(data);
    }

    @Override
    public void onSerialIoError(Exception e) {
        fireError(e);
    }

    /**
     * The checks and the wait hold the socket lock that onSerialConnect also takes. A connect that
     * lands before the wait is therefore seen by the first check instead of being missed, which
     * would sit out the full timeout.
     */
    private void waitConnection(String exceptionMessage) throws IOException {
        try {
            synchronized (socket) {
                if (isClosed()) {
                    socket.wait(CONNECTION_TIMEOUT);
                }
                if (isClosed()) {
                    // On timeout, the socket is disconnected before the failure is thrown.
                    socket.disconnect();
                    throw new IOException(exceptionMessage);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported with the same timeout message.
            throw new IOException(exceptionMessage);
        }
    }

    public static class BtIllegalMacAddress extends IOException {
        public BtIllegalMacAddress(String errMessage) {
            super(errMessage);
        }
    }

    public static class BtMacNotFoundException extends IOException {
        public BtMacNotFoundException(String errMessage) {
            super(errMessage);
        }
    }
}
