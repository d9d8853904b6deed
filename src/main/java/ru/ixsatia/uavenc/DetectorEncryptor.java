package ru.ixsatia.uavenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

public class DetectorEncryptor {
    final byte[] detectorMd5Serial;

    MessageDigest digest;

    private static final int KEY_SIZE = 256;

    private static final String s1Base64 = "a2M5bjIwSkRzLnpzJ11vMDJAKjBiVXNkPGowKiYydTNkZW9ibmxzZG5hbDs8bkRBU29bcGhlcm9oPCdwPEEy";

    private static final String s2Base64 = "W0lOUy5MJ1tWTE1YUERtLG5rZGxrc2hvYXVobi5qZGF1cDk5MzcwWzkmKl4qXkAjJThzLmpsZGFiay52YXVr";

    BiFunction<String, byte[], Integer> base64Decoder;

    /**
     *
     * @param serialNo
     *                         серийный номер детектора, используются его байты в кодировке по умолчанию
     *
     * @param base64Decoder
     *                    функция для пребразования строки в кодировке base64 to byte[]
     *                    аргументы:
     *                    1 - base64 строка
     *                    2 - буфер байт размерностью 256
     *                    return - фактический размер итоговых байт в буффере
     *
     */
    public DetectorEncryptor(String serialNo,
            BiFunction<String, byte[], Integer> base64Decoder)
            throws NoSuchAlgorithmException {
        this.detectorMd5Serial = serialNo.getBytes();
        this.base64Decoder = base64Decoder;
        digest = MessageDigest.getInstance("MD5");

    }

    byte[] toKey() throws DigestException {
        byte[] buff = new byte[KEY_SIZE];
        // md5(serial + s1 + s2) пишется в начало ключа, остаток дозаполняется в fillKey
        digest.update(detectorMd5Serial);
        List.of(s1Base64, s2Base64).forEach(base64 -> {
            int sz = decodeBase64(base64, buff);
            digest.update(buff, 0, sz);
        });
        clearBuff(buff);

        fillKey(buff, digest.digest(buff, 0, KEY_SIZE));
        return buff;
    }

    void fillKey(byte[] keyBuff, int start) throws DigestException {
        if (keyBuff == null)
            throw new IllegalArgumentException("keyBuff must be not null");
        if (start <= 0)
            throw new IllegalArgumentException("startPos must be > 0");
        if (keyBuff.length == 0)
            return;
        int mdsz = digest.getDigestLength();
        while (start <= KEY_SIZE - mdsz) {
            digest.update(keyBuff, 0, start);
            start += digest.digest(keyBuff, start, keyBuff.length - start);
        }

        if (start != keyBuff.length) {
            digest.update(keyBuff, 0, start);
            System.arraycopy(digest.digest(), 0, keyBuff, start, keyBuff.length - start);
        }

    }

    void clearBuff(byte[] buff) {
        Arrays.fill(buff, (byte) 0);

    }

    /**
     * Метод для потокового шифрования
     * Блоки будут случайной длины
     *
     *
     * @param in исходные данные
     * @param out зашифрованные данные
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public void encrypt(InputStream in, OutputStream out)
            throws IOException, NoSuchAlgorithmException, DigestException {
        var key = toKey();
        Enc.enc(key, in, out);
        System.gc();
    }

    public void decrypt(InputStream in, OutputStream out)
            throws IOException, DigestException {
        var key = toKey();
        Enc.dec(key, in, out);
        System.gc();
    }

    int decodeBase64(String base64, byte[] buff) {
        return base64Decoder.apply(base64, buff);
    }


}
