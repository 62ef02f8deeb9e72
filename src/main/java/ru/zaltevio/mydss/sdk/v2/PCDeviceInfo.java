package ru.zaltevio.mydss.sdk.v2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Time sync started with the SDK: asks the signing service of a stored account for its time (the
 * HTTP Date header of a HEAD request to the service address) and keeps the difference from this
 * device's clock, in whole seconds, as the correction of ServerTimeCorrection.
 */
final class PCDeviceInfo {

    private static final String TAG = "PCDeviceInfo";

    enum TimeSyncResult {
        CANCELLED_BY_USER, ERROR_CONNECTIVITY_ISSUE, TIME_CORRECTED, TIME_ALREADY_CORRECT
    }

    interface TimeSyncListener {
        void onStarted();

        void onResult(TimeSyncResult result);
    }

    private final ServerTimeCorrection timeSync;

    PCDeviceInfo(ServerTimeCorrection timeSync) {
        this.timeSync = timeSync;
    }

    /**
     * onStarted comes at once, onResult later from the sync's own thread.
     */
    void start(final TimeSyncListener listener) {
        listener.onStarted();
        // onResult runs on a new thread named after TAG, not on the caller's thread, so the
        // listener must not assume it is on the thread that called start.
        new Thread(() -> listener.onResult(synchronize()), TAG).start();
    }

    private TimeSyncResult synchronize() {
        // Users are tried in stored order and the first service that answers with a readable Date
        // header decides the result. A failing user only moves the loop on. With no users, no
        // service address or every attempt failing, the result is ERROR_CONNECTIVITY_ISSUE.
        for (DSSUser user : _StorageManager.getInstance().loadUsers()) {
            if (user.serviceUrl == null) {
                continue;
            }
            try {
                return correctBy(user.serviceUrl);
            } catch (Exception e) {
                DssLog.warning(TAG, "No time from " + user.serviceUrl + ": " + e);
            }
        }
        return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
    }

    private TimeSyncResult correctBy(String address) throws IOException {
        HttpURLConnection connection;
        if (address.startsWith("https:")) {
            // the service speaks GOST TLS: the SDK's own connections
            __tls_GostNetworkProvider tls = __tls_GostNetworkProvider.getInstance();
            if (!tls.isSslContextReady()) {
                // Root certificates are loaded only while the TLS context is not ready, so later
                // calls reuse it.
                tls.loadRootCertificates(_MyDssCore.getRootCertificate());
            }
            connection = tls.openConnection2(address);
            if (connection == null) {
                // Turning a null connection into an exception lets synchronize log it and try the
                // next user.
                throw new IOException("no TLS connection, error " + tls.getErrorCode());
            }
        } else {
            connection = (HttpURLConnection) new URL(address).openConnection();
        }
        connection.setRequestMethod("HEAD");
        connection.setConnectTimeout(_MyDssCore.timeoutMs);
        connection.setReadTimeout(_MyDssCore.timeoutMs);
        // The request actually goes out at getResponseCode, so the clock is read here, after all
        // setup is done.
        long sent = System.currentTimeMillis();
        Date serverTime;
        try {
            connection.getResponseCode();
            String date = connection.getHeaderField("Date");
            serverTime = date == null ? null : HttpDateParser.parseHttpDate(date);
        } finally {
            connection.disconnect();
        }
        long received = System.currentTimeMillis();
        if (serverTime == null) {
            throw new IOException("no Date header");
        }
        // The header has whole seconds: the server read its clock somewhere in that second,
        // while this request was under way.
        int correction = (int) Math.round((serverTime.getTime() + 500 - (sent + received) / 2) / 1000.0);
        // An unchanged correction is not written again, so TIME_CORRECTED means the stored value
        // really changed.
        if (correction == timeSync.getTimeCorrectionSeconds()) {
            return TimeSyncResult.TIME_ALREADY_CORRECT;
        }
        timeSync.setTimeCorrectionSeconds(correction);
        return TimeSyncResult.TIME_CORRECTED;
    }
}
