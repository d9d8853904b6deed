package ru.ixsatia.uavconfdetector.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth SPP (RFCOMM) link to a device. connect opens the socket on its own thread, which then
 * reads; the listener gets onSerialConnect, each received chunk as onSerialRead(byte[]), and
 * failures as onSerialConnectError or onSerialIoError. After disconnect no callback comes.
 */
public class SerialSocket {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private SerialListener listener;
    private volatile boolean closed;
    private volatile BluetoothSocket socket;
    private volatile boolean connected;

    /**
     * The context is not needed by the link itself.
     */
    public SerialSocket(Context context, BluetoothDevice device) {
        this.device = device;
    }

    public void connect(SerialListener listener) {
        this.listener = listener;
        new Thread(this::run, "SerialSocket").start();
    }

    public void disconnect() {
        closed = true;
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void write(byte[] data) throws IOException {
        if (!connected) throw new IOException("not connected");
        socket.getOutputStream().write(data);
    }

    @SuppressLint("MissingPermission")
    private void run() {
        BluetoothSocket s;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket = s;
            s.connect();
            connected = true;
            listener.onSerialConnect();
        } catch (Exception e) {
            if (!closed) listener.onSerialConnectError(e);
            disconnect();
            return;
        }
        try {
            byte[] buffer = new byte[1024];
            while (true) {
                int len = s.getInputStream().read(buffer);
                if (len < 0) throw new IOException("connection closed");
                listener.onSerialRead(Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            if (!closed) listener.onSerialIoError(e);
            disconnect();
        }
    }
}
