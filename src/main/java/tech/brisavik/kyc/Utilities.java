/*
 * Static helpers: a connectivity check that reaches the Android context through the KYC singleton,
 * and two readers that load a whole file or stream into a byte array. Failures are logged rather
 * than thrown.
 */
package tech.brisavik.kyc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class Utilities {
    private final static String TAG = "Utilities";

    /**
     * Starts as true and turns false only when the manager exists and reports no active or
     * connecting network. A missing manager or any exception leaves the result true.
     */
    static boolean isOnline() {
        boolean result = true;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) KYC.getInstance().getPCSDK().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting())
                    result = false;
            }
        } catch (Exception e) {
            result = true;
            Logger.e(TAG, "Cannot determine if we are online", e);
        }

        return result;
    }

    static byte[] readFileToByteArray(File file) {
        // The buffer is sized from file.length() cast to int. If opening or reading throws
        // IOException, the error is logged and this array is returned anyway.
        byte[] data = new byte[(int)file.length()];
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            // read file into bytes[]
            fileInputStream.read(data);
            fileInputStream.close();
        } catch (IOException e) {
            Logger.e(TAG, "Cannot read data from file to byte array", e);
        }
        return data;
    }

    /**
     * Copies in 16 KB chunks until read returns -1, so an empty stream yields an empty array. The
     * stream is not closed here and stays the caller's to close. Returns null on any exception.
     */
    static byte[] readInputStreamToByteArray(InputStream inputStream) {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int length;
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1)
                result.write(buffer, 0, length);
            return result.toByteArray();
        } catch (Exception e) {
            Logger.e(TAG, "Cannot read data from input stream", e);
        }

        return null;
    }
}
