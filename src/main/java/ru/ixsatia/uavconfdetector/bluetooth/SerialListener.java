/*
 * Callbacks for serial connection events; data arrives either as one byte array or as a queue of
 * arrays delivered together.
 */
package ru.ixsatia.uavconfdetector.bluetooth;

import java.util.ArrayDeque;

public interface SerialListener {
    void onSerialConnect      ();
    void onSerialConnectError (Exception e);
    void onSerialRead         (byte[] data);
    void onSerialRead         (ArrayDeque<byte[]> datas) ;
    void onSerialIoError      (Exception e);
}
