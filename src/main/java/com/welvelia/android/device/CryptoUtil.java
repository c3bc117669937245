/*
 * Encrypts and decrypts strings with AES under a text key and carries the ciphertext as uppercase
 * hex. encryptString pads the key to 16 bytes, encrypts and hex-encodes, and decryptString undoes
 * those steps, so both ends must use the same key string.
 */
package com.welvelia.android.device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public static final Logger log = LoggerFactory.getLogger(CryptoUtil.class);

    static String encryptString(String secretKeyStr, String rawString)
            throws Exception {
        return bytesToHex(aesEncrypt(
                padKey(secretKeyStr.getBytes()),
                rawString.getBytes()));
    }

    public static String bytesToHex(byte[] bytes) {

        if (bytes == null)
            return "";

        // Each byte becomes two hex chars, so three bytes give six chars. Null input gives an
        // empty string, not null.
        final StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(buf, bytes[i]);
        }
        return buf.toString();
    }

    private static void appendHexByte(StringBuffer buf, byte b) {
        // The mask after the shift drops sign extension, so b = -1 gives nibbles 15 and 15, that
        // is "FF".
        buf.append("0123456789ABCDEF".charAt((b >> 4) & 0xf)).append("0123456789ABCDEF".charAt(b & 0xf));
    }

    private static byte[] aesEncrypt(byte[] key, byte[] clear) throws Exception {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(clear);
    }

    private static byte[] aesDecrypt(byte[] key, byte[] encrypted)
            throws Exception {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return cipher.doFinal(encrypted);
    }

    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.length() <= 0)
            return null;

        // Length / 2 rounds down, so "ABC" gives the single byte 0xAB. byteValue wraps values
        // above 127, so "FF" becomes -1, and non-hex text throws NumberFormatException.
        final byte val[] = new byte[hexStr.length() / 2];
        for (int i = 0; i < val.length; i++) {
            val[i] = Integer.valueOf(hexStr.substring((i * 2), (2 * i + 2)), 16).byteValue();
        }
        return val;

    }

    static String decryptString(String secretKeyStr, String hex)
            throws Exception {
        final byte[] encrypted = hexToBytes(hex);
        final byte[] raw = aesDecrypt(padKey(secretKeyStr.getBytes()),
                encrypted);
        return new String(raw);
    }

    private static byte[] padKey(byte[] bytes) throws Exception {
        if (bytes == null || bytes.length <= 0)
            return null;

        int ln = bytes.length;
        // Repeats the key bytes until there are exactly 16, an AES-128 key: "abc" becomes
        // "abcabcabcabcabca", and a longer key keeps only its first 16 bytes.
        byte[] padded = new byte[16];

        for (int i = 0; i < 16; i++) {
            padded[i] = bytes[i % ln];
        }

        return padded;
    }
}
