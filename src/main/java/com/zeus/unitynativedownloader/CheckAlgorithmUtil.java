package com.zeus.unitynativedownloader;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class CheckAlgorithmUtil {
    /**
     * Lowercase hex, or null when the file can't be read.
     */
    public static String getMD5FromFile(String path) {
        try (InputStream inputStream = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] data = new byte[20 * 1024];
            int read;
            while ((read = inputStream.read(data)) > 0) {
                digest.update(data, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("Unity", "[CheckAlgorithmUtil]" + e.toString(), e);
        }
        return null;
    }

    /**
     * 0 when the file can't be read.
     */
    public static int getCrc32FromFile(String path) {
        try (InputStream inputStream = new FileInputStream(path)) {
            CRC32 crc32 = new CRC32();
            byte[] data = new byte[20 * 1024];
            int read;
            while ((read = inputStream.read(data)) > 0) {
                crc32.update(data, 0, read);
            }
            return (int) crc32.getValue();
        } catch (IOException e) {
            Log.e("Unity", "[CheckAlgorithmUtil]" + e.toString(), e);
        }
        return 0;
    }
}
