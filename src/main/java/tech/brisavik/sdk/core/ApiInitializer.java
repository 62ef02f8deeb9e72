/*
 * sync runs synchronously inside start, between onStarted and onDone. It reads the automatic-time
 * setting through PCSDK's context, so PCSDK must already hold a context. It turns the gap to
 * network time into a number of seconds. Only correct writes that number to the shared
 * TimeCorrector.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.DateTimeException;

/**
 * Syncs the SDK's time (TimeCorrector) with network time, whole seconds apart. A device that sets its
 * clock from the network needs no correction; one set by hand is corrected by the network time clock
 * (Android 13+).
 */
class ApiInitializer {

    interface SyncListener {
        void onStarted();

        void onDone(SyncResult result);
    }

    enum SyncResult {
        TIME_ALREADY_CORRECT,
        TIME_CORRECTED,
        ERROR_CONNECTIVITY_ISSUE,
        CANCELLED_BY_USER
    }

    private final TimeCorrector timeCorrector;

    ApiInitializer(TimeCorrector timeCorrector) {
        this.timeCorrector = timeCorrector;
    }

    void start(SyncListener listener) {
        listener.onStarted();
        listener.onDone(sync());
    }

    private SyncResult sync() {
        Context context = PCSDK.getInstance().getContext();
        // A missing setting reads as 1, so it counts as automatic. The correction target is then
        // 0: a stored correction of 5 makes correct(0) reset it to 0 and return TIME_CORRECTED.
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1) {
            return correct(0);
        }
        // The network time clock exists only from API 33. Below that, a hand-set clock ends up
        // reported as a connectivity issue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return SyncResult.ERROR_CONNECTIVITY_ISSUE;
        }
        try {
            long offset = SystemClock.currentNetworkTimeClock().millis() - System.currentTimeMillis();
            // The offset is rounded to the nearest second: a network clock 2,600 ms ahead gives 3,
            // and one 1,400 ms behind gives -1.
            return correct(Math.round(offset / 1000.0));
        } catch (DateTimeException e) {
            PcLogger.warn("PCSyncTimeController", "Network time is not available", e);
            return SyncResult.ERROR_CONNECTIVITY_ISSUE;
        }
    }

    private SyncResult correct(long seconds) {
        // An equal correction is left unwritten, so repeated syncs without drift report
        // TIME_ALREADY_CORRECT.
        if (timeCorrector.getCorrectionSeconds() == seconds) {
            return SyncResult.TIME_ALREADY_CORRECT;
        }
        timeCorrector.setCorrectionSeconds((int) seconds);
        return SyncResult.TIME_CORRECTED;
    }
}
