/*
 * Hashes a string with SHA-1 and returns the digest as 40 lowercase hex characters, two per digest
 * byte.
 */
package com.lorrivio.kuryr.Tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HASH {
    public static String SHA1(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 gives one byte per char, and chars outside it become '?', so two such strings
        // can hash alike.
        byte[] w = text.getBytes("iso-8859-1");
        md.update(w, 0, w.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte datum : data) {
            // The mask clears the sign bits that >>> leaves on a negative byte. The do-while runs
            // twice, high nibble then low, so byte 0xA7 is written as "a7".
            int halfByte = (datum >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if (0 <= halfByte && halfByte <= 9)
                    buf.append((char) ('0' + halfByte));
                else
                    buf.append((char) ('a' + (halfByte - 10)));
                halfByte = datum & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
