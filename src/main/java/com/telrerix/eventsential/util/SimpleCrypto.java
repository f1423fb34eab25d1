package com.telrerix.eventsential.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {
    private static final String HEX = "0123456789ABCDEF";
    private static final byte[] SALT = "SimpleCrypto".getBytes();

    /**
     * Uses AES to encrypt plain text
     *
     * @param seed        Seed the key is derived from
     * @param cleartext   Plain text
     * @return String     Encrypted String as hex
     * @throws Exception  General exception
     */
    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    /**
     * Uses AES to decrypt encrypted String
     *
     * @param seed        Seed the key is derived from
     * @param encrypted   Encrypted String as hex
     * @return String     Plain text
     * @throws Exception  General exception
     */
    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    /**
     * Derive the key for use with AES algorithm from the seed with PBKDF2, the same on every platform
     *
     * @param seed        Seed to generate key
     * @return byte[]     Key generated
     * @throws Exception  General exception
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] raw = factory.generateSecret(new PBEKeySpec(new String(seed).toCharArray(), SALT, 10000, 128)).getEncoded();
        return raw;
    }


    /**
     * Encrypt byte array with AES algorithm using a raw key
     *
     * @param raw         The key to encrypt
     * @param clear       Byte array to encrypt
     * @return byte[]     Encrypted byte array
     * @throws Exception  General exception
     */
    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    /**
     * Decrypt byte array with AES algorithm using a raw key
     *
     * @param raw         The key to decrypt
     * @param encrypted   Byte array to decrypt
     * @return byte[]     Decrypted byte array
     * @throws Exception  General exception
     */
    private static byte[] decrypt(byte[] raw, byte[] encrypted)
            throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Converts from text string to hex string
     *
     * @param txt   Plain text String to convert
     * @return String     Hex String
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    /**
     * Converts from hex string to text string
     *
     * @param hex   Hex String to convert
     * @return String     Plain String
     */
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Converts from hex string to byte array
     *
     * @param hexString Hex String to convert
     * @return byte[]    Byte array
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    /**
     * Converts from byte array to hex string
     *
     * @param buf Byte array to convert
     * @return String Hex String
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    /**
     * Appends to stringbuffer hex code corresponding to byte
     *
     * @param sb Stringbuffer to append to
     * @param b Byte to process
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
