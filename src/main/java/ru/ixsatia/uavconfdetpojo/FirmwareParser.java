package ru.ixsatia.uavconfdetpojo;

import java.nio.ByteBuffer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Класс для разбора прошивки. Он возвращает блоки прошивки.
 * [8] - версия прошивки
 * [8] - минимальная версия железа
 * [8] - максимальная версия железа
 * [1] - длина (блок #1)
 * [?] - содержимое
 * ...
 * [1] - длина (блок #N)
 * [?] - содержимое
 * [0] - остановка цикла
 * ...
 * [16] - md5 (последние байты файла)
 */
public class FirmwareParser {
    /**
     * The MD5 takes the last 16 bytes. The header is three big-endian longs in bytes 0..23, which
     * is how ByteBuffer reads by default.
     */
    private static final int MD5_LEN = 16;
    byte[] firm;

    /**
     * @param firm Блоб прошивки
     */
    public FirmwareParser(byte[] firm) {
        this.firm = firm;
    }

    /**
     * @return md5 файла прошивки
     */
    public byte[] getMd5() {
        byte[] md5 = new byte[MD5_LEN];
        // The array must hold at least 16 bytes.
        System.arraycopy(firm, firm.length-MD5_LEN, md5, 0, MD5_LEN);
        return md5;
    }

    /**
     * @return Версия прошивки
     */
    public long getFwVersion() {
        return ByteBuffer.wrap(firm, 0, 8).getLong();
    }

    /**
     * @return Миниимальная версия железа
     */
    public long getHwMinVersion() {
        return ByteBuffer.wrap(firm, 8, 8).getLong();
    }

    /**
     * @return Максимальная версия железа
     */
    public long getHwMaxVersion() {
        return ByteBuffer.wrap(firm, 16, 8).getLong();
    }

    /**
     * Функция разбора блоков прошивки
     * @param h Обработчик очередного блока подпрограмма должна вернуть true, если хочет продолжить чтение
     * @param progress Уведомлятор о прогрессе [0...100]
     */
    public void doForEachBlock(Function<byte[], Boolean> h, Consumer<Float> progress) {
        // Validating first means a malformed layout throws before the handler sees any block.
        checkBlocks();
        int idx = 24;
        // Each block is one unsigned length byte (1..255) followed by its data. For example,
        // length 3 at offset 24 covers bytes 25..27, and the next length is at 28.
        for (int len = Byte.toUnsignedInt(firm[idx]); len != 0; len = Byte.toUnsignedInt(firm[idx])) {
            ++idx;
            byte[] blok = new byte[len];
            System.arraycopy(firm, idx, blok, 0, len);
            boolean r = h.apply(blok);
            if(!r) return;

            // idx points just past this block's length byte and is measured against the whole file
            // including the MD5, so these values stay below 100.
            if(progress!=null) progress.accept(idx*100.0f/firm.length);

            idx += len;
        }

        // This is not reached if the handler stopped early.
        if(progress!=null) progress.accept(100f);
    }

    /**
     * Проверка, что все блоки и признак остановки лежат до md5 в конце файла
     */
    private void checkBlocks() {
        int end = firm.length - MD5_LEN;
        int idx = 24;
        while (true) {
            if (idx >= end) {
                throw new IllegalArgumentException("Некорректная структура блоков прошивки");
            }
            int len = Byte.toUnsignedInt(firm[idx]);
            if (len == 0) return;
            // A block running into the MD5 makes the next idx reach end, which throws. A file
            // shorter than 40 bytes throws on the first check.
            idx += 1 + len;
        }
    }
}
