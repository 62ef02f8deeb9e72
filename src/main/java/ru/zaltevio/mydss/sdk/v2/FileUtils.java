/*
 * Reads whole files into byte arrays and overwrites files with byte arrays, logging failures
 * instead of throwing them.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

abstract class FileUtils {
    /**
     * Sizes the array from file.length() cast to int and fills it with a single read call. After
     * an IOException the array is still returned, with zeros wherever nothing was read; an empty
     * file gives an empty array.
     */
    static byte[] readFileBytes(File file) {
        byte[] read = new byte[(int)file.length()];
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            int length = fileInputStream.read(read);
            DssLog.debug("FileUtils", "Read file to byte array: " + length);
            fileInputStream.close();
        } catch (IOException e) {
            DssLog.error("FileUtils", "Cannot read data from file to byte array", e);
        }
        return read;
    }

    /**
     * Opens with append false, so existing content is replaced. Returns true after write succeeds
     * and false on any exception; the stream is closed in finally, and a close failure is only
     * logged and leaves the result unchanged.
     */
    static boolean writeFileBytes(File file, byte[] buffer) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file, false);
            stream.write(buffer);
            return true;
        } catch (Exception e) {
            DssLog.error("FileUtils", "Failed to write content to file", e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                DssLog.error("FileUtils", "Failed to close file stream", e);
            }
        }

        return false;
    }
}
