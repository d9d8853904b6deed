/*
 * Reads a firmware image with three big-endian 64-bit header values at offsets 0, 8 and 16:
 * firmware version, minimum hardware version and maximum hardware version. After the header comes
 * a chain of length-prefixed blocks from offset 24, and the last 16 bytes form a trailer returned
 * by getMd5. doForEachBlock passes each block to a callback that can stop the walk.
 */
package ru.ixsatia.uavconfdetector;

import java.nio.ByteBuffer;
import java.util.function.Consumer;
import java.util.function.Function;

public class FirmwareParser {
    private static final int MD5_LEN = 16;
    public static final int MIN_FIRMWARE_SIZE = 40;
    byte[] firm;

    public FirmwareParser(byte[] firm) {
        this.firm = firm;
    }

    public byte[] getMd5() {
        byte[] md5 = new byte[MD5_LEN];
        System.arraycopy(this.firm, this.firm.length - MD5_LEN, md5, 0, MD5_LEN);
        return md5;
    }

    public long getFwVersion() {
        return ByteBuffer.wrap(this.firm, 0, 8).getLong();
    }

    public long getHwMinVersion() {
        return ByteBuffer.wrap(this.firm, 8, 8).getLong();
    }

    public long getHwMaxVersion() {
        return ByteBuffer.wrap(this.firm, 16, 8).getLong();
    }

    public void doForEachBlock(Function<byte[], Boolean> onBlock, Consumer<Float> progressConsumer) {
        // Each block is one unsigned length byte (1 to 255) followed by that many data bytes, and
        // a zero length byte ends the chain. For example, 03 AA BB CC 00 yields one 3-byte block.
        int pos = 24;
        int size = Byte.toUnsignedInt(this.firm[pos]);

        while (size != 0) {
            ++pos;
            byte[] data = new byte[size];
            System.arraycopy(this.firm, pos, data, 0, size);
            boolean updContinue = onBlock.apply(data);
            if (!updContinue) {
                return;
            }
            // Progress is the offset of this block's data as a share of the whole image; 100 is
            // sent only after the chain ends.
            if (progressConsumer != null) progressConsumer.accept(((float) pos) * 100.0f / (float) this.firm.length);
            pos +=size;
            size = Byte.toUnsignedInt(this.firm[pos]);
        }
        if (progressConsumer != null) progressConsumer.accept(100f);
    }
}
