package com.obvovik.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5加密工具类
 */
public class Md5Utils {
    /**
     * Returns a 32-character lowercase hex string, or "" if MD5 is unavailable. A null input
     * throws NullPointerException.
     */
    public static String md5(String string) throws NoSuchAlgorithmException {
        MessageDigest md;
        int i;
        StringBuffer sb;
        int t;

        /* Obtain a new message digest object */
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        /* Calculate the md5 sum of the UTF-8 bytes */
        byte[] md5buff = md.digest(string.getBytes(StandardCharsets.UTF_8));

        /* Get string format sum */
        sb = new StringBuffer();
        for (i = 0; i < md5buff.length; i++) {
            t = md5buff[i] & 0xff;
            // Pads single hex digits to two characters; for example 0x0a becomes "0a".
            if (t < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(t));
        }

        return sb.toString();
    }
}
