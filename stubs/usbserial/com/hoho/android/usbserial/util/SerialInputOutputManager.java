package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Stand-in for usb-serial-for-android (not served by the registry): only what UsbInterface uses.
 * Reads the port on its own thread and hands each packet to the listener; a read error ends the
 * thread with onRunError (none after stop).
 */
public class SerialInputOutputManager {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this::run, "SerialInputOutputManager").start();
    }

    public void stop() {
        running = false;
    }

    private void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int len = port.read(buffer);
                if (len > 0 && running) listener.onNewData(Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            if (running) listener.onRunError(e);
        }
    }
}
