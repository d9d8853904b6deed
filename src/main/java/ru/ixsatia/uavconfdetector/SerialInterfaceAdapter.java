/*
 * Turns a byte stream into JSON messages and back. send serializes a Msg with Gson and hands the
 * bytes to the subclass's sendBytes, and the subclass feeds received chunks to processNewData.
 * Incoming bytes collect in a buffer that a brace counter scans for complete objects. Each object
 * is decoded twice, first to learn its type and then into that type's class, and is then passed to
 * every message listener. transaction builds request and reply on top of this: it registers a
 * temporary listener, sends, and waits on the request object until a matching reply arrives or the
 * timeout passes.
 */
package ru.ixsatia.uavconfdetector;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetector.utils.JsonBraceCounter;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.FailMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.OkMsg;

public abstract class SerialInterfaceAdapter implements SerialInterface {

    /**
     * Default timeout that send(Msg) passes on to sendBytes; it is static, so it applies to every
     * adapter.
     */
    public static int SEND_TIMEOUT = 2000;
    /**
     * Milliseconds a partly received message may sit in the buffer before processNewData trims or
     * drops it.
     */
    public static int LAST_PARSED_TIMEOUT = 5000;

    private static final String TAG = Constants.Tags.TAG;
    /**
     * Shared by all instances; when set, every sent message is logged in full.
     */
    private static boolean debugIO = false;
    private static final boolean summaryIO = false;
    private static final boolean rawIO = false;

    /**
     * No-op by default, so the receive and error paths can call it without a null check until
     * setIoLogger replaces it.
     */
    private Consumer<byte[]> ioLogger = o -> {
    };
    /**
     * Copy-on-write lists let transaction add and remove its temporary listener while fireMsg is
     * iterating; each loop sees a snapshot.
     */
    private List<Consumer<Msg>> msgListeners = new CopyOnWriteArrayList<>();
    private List<OnErrorListener> onErrorListeners = new CopyOnWriteArrayList<>();

    /**
     * Used only to tag the log lines of each transaction.
     */
    private final AtomicInteger trIdHolder = new AtomicInteger(0);

    private Gson gson = new GsonBuilder()
            .setLenient()
            .disableHtmlEscaping()
            .create();
    /**
     * buffer and jbc must hold the same bytes. Every reset or write to one is matched on the
     * other, or the bounds the counter reports would point at the wrong text.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private JsonBraceCounter jbc = new JsonBraceCounter();
    /**
     * Time of the last complete message, or of the first byte written into an empty buffer;
     * processNewData measures the stale-buffer timeout from it.
     */
    private long lastParsed = System.currentTimeMillis();

    /**
     * Implemented by subclasses to put the serialized bytes on the link.
     */
    protected abstract void sendBytes(byte[] bytes, int timeout) throws IOException;

    /**
     * Returns the first incoming message whose type is in expectedResponse; OK and FAIL replies
     * must also name the request's type in respOn. Returns null when nothing matches within
     * timeout. A send failure is only logged, so the call then waits out the full timeout and
     * returns null.
     */
    @Override
    public Msg transaction(Msg msgIn, int timeout, List<MsgType> expectedResponse) {
        int trId = trIdHolder.getAndIncrement();
        AtomicReference<Msg> msgInputAR = new AtomicReference<>(null);

        Consumer<Msg> msgListener = msgTmp -> {
            if (!expectedResponse.contains(msgTmp.getType()))                 return;
            if (msgTmp instanceof OkMsg && ((OkMsg) msgTmp).getRespOn() != msgIn.getType()) return;
            if (msgTmp instanceof FailMsg && ((FailMsg) msgTmp).getRespOn() != msgIn.getType()) return;

            msgInputAR.set(msgTmp);

            // The request object doubles as the monitor that the calling thread waits on.
            synchronized (msgIn) {
                msgIn.notify();
            }
        };
        // Registered before sending so that a reply arriving while send is still running is not
        // missed.
        addListener(msgListener);
        try {
            send(msgIn, timeout);
        } catch (IOException e) {
            Log.e(TAG, "transaction " + trId + " send ERROR: " + e.getMessage(), e);
        }

        try {
            synchronized (msgIn) {
                // Checked under the lock so a reply delivered before the wait started skips the
                // wait instead of sleeping the full timeout; a timeout of 0 makes wait block until
                // notified.
                if (msgInputAR.get() == null)
                    msgIn.wait(timeout);
            }
        } catch (Exception e) {
            Log.e(TAG, "transaction " + trId + " msg.wait ERROR: " + e.getMessage(), e);
        }
        // Reached on every path, so the temporary listener stops receiving messages once the call
        // ends.
        removeListener(msgListener);

        return msgInputAR.get();
    }

    /**
     * Waits until the receive buffer is empty.
     */
    private void waitEmptyBuffer() {
        while (true) {
            if (buffer.size() == 0)
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {}
        }
    }

    @Override
    public void send(Msg msg, int timeout) throws IOException {
        String s = gson.toJson(msg);

        if (isDebugIO())
            Log.d(TAG, "out msg:\n" + s + "\n");

        // getBytes uses the platform default charset.
        sendBytes(s.getBytes(), timeout);
    }

    @Override
    public void send(Msg msg) throws IOException {
        send(msg, SEND_TIMEOUT);
    }

    @Override
    public byte[] getRecvBuffer() {
        // Returns a copy, so callers cannot change the adapter's buffer.
        return buffer.toByteArray();
    }

    @Override
    public void setIoLogger(Consumer<byte[]> ioLogger) {
        this.ioLogger = ioLogger;
    }

    public Consumer<byte[]> getIoLogger() {
        return ioLogger;
    }

    @Override
    public void addListener(Consumer<Msg> listener) {
        msgListeners.add(listener);
    }

    @Override
    public void removeListener(Consumer<Msg> listener) {
        msgListeners.remove(listener);
    }

    @Override
    public void addOnErrorListener(OnErrorListener listener) {
        onErrorListeners.add(listener);
    }

    @Override
    public void removeOnErrorListener(OnErrorListener listener) {
        onErrorListeners.remove(listener);
    }

    /**
     * CONFIG messages have null entries removed from their ranges before listeners see them. Each
     * listener runs in its own try, so one that throws is logged and the rest still get the
     * message.
     */
    protected void fireMsg(Msg msg) {
        if (msg != null && msg.getType() == MsgType.CONFIG)
            clearConfigRangesFromNulls((ConfigMsg) msg);

        for (Consumer<Msg> l : msgListeners) {
            try {
                l.accept(msg);
            } catch (Exception ee) {
                Log.e(TAG, "listener " + l.getClass().getName() + " error: " + ee.getMessage(), ee);
            }
        }
    }

    /**
     * Notifies the error listeners, then discards any partly received data so parsing restarts at
     * the next bytes, and writes an error marker to the IO logger.
     */
    protected void fireError(Exception e) {
        onErrorListeners.forEach(l -> l.acceptError(e));
        buffer.reset();
        jbc.reset();
        ioLogger.accept(("<<<error: " + e.getMessage() + ">>>\n").getBytes());
    }

    /**
     * Called by subclasses with each received chunk. It appends the chunk and dispatches every
     * complete object the brace counter reports. It then either keeps the buffer, when another
     * object has begun, or clears it. If no object completes and the buffered data is older than
     * LAST_PARSED_TIMEOUT, the stale data is cut back to the last object start after a newline, or
     * dropped.
     */
    protected void processNewData(byte[] newData) {

        int sizeBeforeWrite = buffer.size();
        // A message that starts in this chunk starts its timeout clock now.
        if (sizeBeforeWrite == 0)
            lastParsed = System.currentTimeMillis();

        List<Map.Entry<Integer, Integer>> msgBounds = null;
        try {
            buffer.write(newData);
            // The counter is fed only the new chunk, yet its bounds are used below as start and
            // inclusive end indexes into the whole buffered text.
            msgBounds = jbc.write(newData);

            getIoLogger().accept(newData);
        } catch (IOException e) {
            Log.e(TAG, "write to recv buffer", e);
        }

        if (msgBounds != null && !msgBounds.isEmpty()) {
            lastParsed = System.currentTimeMillis();

            String s = buffer.toString();

            for (var bound : msgBounds) {
                // +1 because the reported end index is the closing brace itself.
                String msgBody = s.substring(bound.getKey(), bound.getValue() + 1);

                Msg msgBase;
                try {
                    // First pass reads only the common Msg fields to find the type; text that is
                    // not valid JSON is skipped without logging.
                    msgBase = gson.fromJson(msgBody, Msg.class);
                } catch (JsonSyntaxException readedNotMsg) {
                    continue;
                }

                if (msgBase == null || msgBase.getType() == null) {
                    Log.w(TAG, "received unknown msg type: " + msgBody);
                    continue;
                }

                Msg msg;
                try {
                    // Second pass decodes the same text into the class tied to that type.
                    msg = gson.fromJson(msgBody, msgBase.getType().getClazz());
                } catch (JsonSyntaxException badFields) {
                    Log.w(TAG, "received malformed msg: " + msgBody);
                    continue;
                }

                if (isDebugIO())
                    Log.d(TAG, " in msg:\n" + s + "\n");

                fireMsg(msg);
            }
            //keep buffer while the next msg has started, otherwise clear it
            int newStartOffset = msgBounds.get(msgBounds.size() - 1).getValue();

            // Example: for buffered text {"a":1}{"b the last end is index 6, and the { at index 7
            // causes the return. For {"a":1}\n only a newline follows, so both buffer and counter
            // are reset.
            for (int i = newStartOffset + 1; i < s.length(); i++) {
                if (s.charAt(i) == '{')
                    return;
            }
            buffer.reset();
            jbc.reset();

        } else if (sizeBeforeWrite > 0 && System.currentTimeMillis() - lastParsed > LAST_PARSED_TIMEOUT) {
            // Reached only when nothing completed, the buffer already held data before this chunk,
            // and more than LAST_PARSED_TIMEOUT ms have passed since lastParsed.
            String s = buffer.toString();

            Log.w(TAG, "recvBuffer:\n");
            for (String l : s.split("\n"))
                Log.d(TAG, "|" + l);

            Log.w(TAG, "reset recv buffer by LAST_PARSED_TIMEOUT");

            // Example: for ...}\n{"ty the match is at the }, so substring(msgBound + 2) keeps {"ty
            // and drops the stuck text before it.
            int msgBound = s.lastIndexOf("}\n{");

            // No object boundary was found, so the whole buffer is discarded.
            if (msgBound == -1) {
                Log.w(TAG, "reset all recv buffer");
                lastParsed = System.currentTimeMillis();
                buffer.reset();
                jbc.reset();
            } else {
                buffer.reset();
                jbc.reset();

                try {
                    buffer.write(s.substring(msgBound + 2).getBytes());
                    // The kept text is replayed through the fresh counter so that its brace state
                    // matches the buffer again.
                    jbc.write(buffer.toByteArray());
                } catch (IOException ioe) {
                    Log.w(TAG, "cant write msgBound to recvBuffer");
                }

                Log.w(TAG, "afterRecvBuffer:\n");
                for (String l : buffer.toString().split("\n"))
                    Log.d(TAG, "|" + l);
            }

            // Restarting the clock gives the kept fragment a full timeout of its own.
            lastParsed = System.currentTimeMillis();
        }
    }

    public static boolean isDebugIO() {
        return debugIO;
    }

    public static void setDebugIO(boolean debugIO) {
        SerialInterfaceAdapter.debugIO = debugIO;
    }

    /**
     * Builds a new list with the null entries dropped, keeping the order of the rest, and sets it
     * on the message.
     */
    private void clearConfigRangesFromNulls(ConfigMsg msg) {
        msg.setRanges(msg.getRanges().stream().filter(Objects::nonNull).collect(Collectors.toList()));
    }
}
