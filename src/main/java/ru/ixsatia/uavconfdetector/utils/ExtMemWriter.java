/*
 * Writes a stream into the device's external memory over the serial interface. It stops scanning,
 * sends the data in 256-byte parts as Base64 write messages addressed from startAddress, applies
 * the written memory, then resumes scanning. Each message is one transaction that must be answered
 * with OK within TIMEOUT, and a missing answer fails it.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.SerialInterface;
import ru.ixsatia.uavconfdetpojo.msg.ApplyExtMemoryMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.ScanMsg;
import ru.ixsatia.uavconfdetpojo.msg.WriteExtMemoryMsg;

public class ExtMemWriter {

    SerialInterface iface;

    private static final String TAG="UAV24";

    /**
     * Bytes per write message, before Base64 encoding.
     */
    private static final int SIZE_OF_PART = 256;

    private static final int TIMEOUT = 3000;

    public ExtMemWriter(SerialInterface iface) {
        this.iface = iface;
    }

    /**
     * progress receives each part's start address after that part is acknowledged. With full
     * reads, a 600-byte stream is written at startAddress, +256 and +512, and the last part holds
     * 88 bytes. A failed write resumes scanning before throwing.
     */
    public void writeExtMem(InputStream in, long startAddress, Consumer<Long> progress, Context context) throws IOException {
        if (progress == null) progress = p -> {};
        long cln = startAddress;
        transaction(new ScanMsg(false), List.of(MsgType.OK), context.getString(R.string.failed_to_stop_scanning),null);
        Base64Encoder encoder = Base64Encoder.RFC4648;
        byte[] buf = new byte[SIZE_OF_PART];
        int part = in.read(buf);
        while (part > 0) {
            byte[] rawRes;
            // A short read is copied into an array of exactly that size, so bytes left in buf from
            // the previous part are not encoded.
            if (SIZE_OF_PART != part) {
                rawRes = new byte[part];
                System.arraycopy(buf, 0, rawRes, 0, part);
            } else {
                rawRes = buf;
            }
            String data=encoder.encodeToString(rawRes);
            transaction(new WriteExtMemoryMsg(cln, data), List.of(MsgType.OK), context.getString(R.string.error_writing_shift_cln_hex_ps, Long.toHexString(cln)), this::scanResume);
            progress.accept(cln);
            cln += part;
            part = in.read(buf);
        }
        transaction(new ApplyExtMemoryMsg(), List.of(MsgType.OK), context.getString(R.string.load_error), () -> Log.w(TAG,"Apply Ext Memory Msg transaction failed"));
        scanResume();
    }

    /**
     * Passes no error text, so a failed resume is only logged, and the declared IOException is
     * swallowed so resuming never throws to the caller.
     */
    private void scanResume() {
        try {
            transaction(new ScanMsg(true), List.of(MsgType.OK), null, () -> Log.w(TAG,"fail to resume scanning"));
        } catch (IOException ignored) {
        }
    }

    /**
     * A null reply counts as failure. The callback runs first; then an IOException with the error
     * text is thrown, but only if that text is non-null, so with a null error a failure only runs
     * the callback.
     */
    private void transaction(Msg msg, List<MsgType> ack, String error, Runnable r) throws IOException {
        if (iface.transaction(msg, TIMEOUT, ack) == null) {
            if (r != null) r.run();
            if (error != null) {
                Log.e(TAG,"exception msg: "+error);
                throw new IOException(error);
            }
        }
    }
}
