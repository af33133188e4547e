/*
 * Two stream helpers for downloaded files. One hashes a file's bytes with MD5 into hex, and the
 * other copies an InputStream into a file. Both read in 8 KB chunks and close their streams
 * through try-with-resources, even when an IOException escapes.
 */
package com.garneno.b2b.down.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    /**
     * 文件的 MD5，十六进制大写；调用方忽略大小写比较。
     */
    public static String getFileMD5ToString(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02X keeps leading zeros, so 0x0a becomes 0A and the 16 digest bytes always give 32
            // characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * 把输入流写入文件（覆盖原有内容），写完关闭输入流。
     */
    public static void writeFileFromIS(String path, InputStream in) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
