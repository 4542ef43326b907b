/*
 * Computes a file's MD5 as lowercase hex or its CRC32 as an int, by reading it through a wrapper
 * stream that updates a digest or checksum with every byte read. Both methods share readToEnd,
 * which only drains the stream. Read errors are logged and reported as null or 0 rather than
 * thrown.
 */
package com.zeus.unitynativedownloader;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class CheckAlgorithmUtil {
    /**
     * Lowercase hex, or null when the file can't be read.
     */
    public static String getMD5FromFile(String path) {
        // try-with-resources closes the wrapper and with it the file stream, on success and on
        // error alike.
        try (DigestInputStream inputStream = new DigestInputStream(new FileInputStream(path), MessageDigest.getInstance("MD5"))) {
            readToEnd(inputStream);
            StringBuilder sb = new StringBuilder();
            for (byte b : inputStream.getMessageDigest().digest()) {
                // %02x pads each byte to two digits and shows a negative byte as unsigned, so -1
                // becomes "ff", 10 becomes "0a", and the result is always 32 characters.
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
        try (CheckedInputStream inputStream = new CheckedInputStream(new FileInputStream(path), new CRC32())) {
            readToEnd(inputStream);
            // getValue returns the unsigned 32-bit value in a long; the cast keeps the same bits,
            // so a checksum above 0x7FFFFFFF comes back negative, the same way a caller casts its
            // own CRC32 value.
            return (int) inputStream.getChecksum().getValue();
        } catch (IOException e) {
            Log.e("Unity", "[CheckAlgorithmUtil]" + e.toString(), e);
        }
        return 0;
    }

    private static void readToEnd(InputStream inputStream) throws IOException {
        // The wrapper streams update on every read, so the buffer's contents are thrown away; 20
        // KiB only sets how much is read per call.
        byte[] data = new byte[20 * 1024];
        while (inputStream.read(data) != -1) {
        }
    }
}
