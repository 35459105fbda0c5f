/*
 * Streams the file through MessageDigest in 8 KB chunks, so memory stays flat for large files, and
 * formats the 16-byte digest as 32 hex characters.
 */
package com.elsania.usbcamera.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * MD5 of the file's bytes as lowercase hex; "" if the file can't be read.
     */
    public String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // & 0xFF gives 0..255 and %02x pads it, so a byte of 10 becomes 0a and every byte
                // takes exactly two characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
