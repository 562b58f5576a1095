/*
 * Computes HMAC-SHA1 signatures and MD5 digests, both returned as lowercase hex. hash_value
 * flattens a list of strings into one length-prefixed string, decodes the hex key with pack, and
 * passes both to hmac, which follows the standard HMAC construction over SHA-1 with a 64-byte
 * block. sha1 and byteToHex turn digests into hex, and pack turns that hex back into raw bytes
 * wherever hmac needs them.
 */
package com.talnotix.conceptlib.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;

import org.apache.commons.lang3.ArrayUtils;

public class Hash {
    /**
     * Each value contributes its length and then its text, and a null or empty value contributes a
     * single dash, so ["ab", null, "xyz"] becomes "2ab-3xyz".
     */
    public static String hash_value(ArrayList<String> values, String pubnub_key) {
        StringBuilder hash_string = new StringBuilder();
        for (String value : values) {
            if (value == null || value.length()==0) hash_string.append("-");
            else hash_string.append(value.length()).append(value);
        }
        return hmac(hash_string.toString(), pack(pubnub_key));
    }

    private static String hmac(String data, byte[] key) {
        // A key longer than the 64-byte SHA-1 block is replaced by its 20-byte digest before
        // padding.
        if (key.length > 64)
            key = pack(sha1(key));
        byte[] newKey = new byte[64];
        System.arraycopy(key, 0, newKey, 0, key.length);
        for (int i = key.length; i < 64; i++)
            newKey[i] = 0;
        byte[] okPad = new byte[64];
        for (int i = 0; i < 64; i++)
            okPad[i] = (byte) (newKey[i] ^ 0x5c);
        byte[] ikPad = new byte[64];
        for (int i = 0; i < 64; i++)
            ikPad[i] = (byte) (newKey[i] ^ 0x36);
        // The inner hash covers the inner pad plus the data's bytes in the platform default
        // charset, and its hex is packed back to 20 raw bytes for the outer hash.
        String hash1 = sha1(ArrayUtils.addAll(ikPad, data.getBytes()));
        return sha1(ArrayUtils.addAll(okPad, pack(hash1)));
    }

    private static byte[] pack(String hex) {
        final int l = hex.length();
        final char[] s = hex.toCharArray();
        final byte[] data = new byte[l/2];
        int len = 0;
        int high = 0;
        // The parity of the character index picks the nibble: an even index sets the high half and
        // the next odd index completes a byte, so "0a1F" gives {0x0a, 0x1f}. A non-hex character
        // is skipped before the first byte is written; after that it ends decoding, and any
        // remaining bytes stay zero.
        for (int i = 0; i < l; ++i) {
            int c = s[i];
            int cur;
            if (c >= '0' && c <= '9')
                cur = c - '0';
            else if (c >= 'A' && c <= 'F')
                cur = c - 'A' + 10;
            else if (c >= 'a' && c <= 'f')
                cur = c - 'a' + 10;
            else if (len != 0)
                return data;
            else
                cur = -1;
            if (cur >= 0) {
                if (i % 2 == 1)
                    data[len++] = (byte) (high << 4 | cur);
                else
                    high = cur;
            }
        }
        return data;
    }

    private static String sha1(byte[] data) {
        String retval = "";
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(data);
            final byte[] hash = md.digest();
            retval = byteToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return retval;
    }

    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }


    public static String md5(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (md != null) {
            md.update(input.getBytes());
            byte[] bytes = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff yields the unsigned value, so the 16-byte digest becomes 32
                // hex characters; an empty string comes back if MD5 is unavailable.
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } else {
            return "";
        }
    }


}
