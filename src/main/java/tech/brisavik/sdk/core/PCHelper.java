/*
 * Static helpers for the SDK core: a listener that logs how time synchronization ended,
 * classification of scanned QR payloads, date parsing, expiry checks behind the numeric
 * sign-readiness codes, and random printable strings. detectQrType tries JSON first and falls back
 * to line-based parsing only when the JSON step throws. getSignCodeForType hands regular signing
 * to getUserSignCode, and both use isDateNotPassed for the expiry step. The listener reads the
 * shared static timeInfo, which must be assigned before a sync result other than CANCELLED_BY_USER
 * arrives.
 */
package tech.brisavik.sdk.core;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;


import org.json.JSONObject;

class PCHelper {
    private static final String LOG_TAG = "t";
    /**
     * detectQrType compares the first line of a plain-text QR payload against these codes: 201 and
     * 202 mark a user, and 203 marks a transaction.
     */
    protected static int USER_CODE_FIRST = 201;
    protected static int USER_CODE_SECOND = 202;
    protected static int TRANSACTION_CODE = 203;

    protected static int MAX_ATTEMPTS = 8;
    protected static int MIN_ATTEMPTS = 6;
    protected static int TIMEOUT_MS = 15000;

    /**
     * Shared time correction source; in the shown code, syncListener reads it only to build log
     * lines.
     */
    protected static TimeCorrector timeInfo;
    /**
     * Every sync result is only logged here, and no state changes.
     */
    protected static ApiInitializer.SyncListener syncListener = new ApiInitializer.SyncListener() {
        @Override
        public void onStarted() {
            PcLogger.info(LOG_TAG, "PCSyncTimeController onStarted fired");
        }

        @Override
        public void onDone(ApiInitializer.SyncResult result) {

            PcLogger.info(LOG_TAG, "PCSyncTimeController onDone fired");
            // Results that arrive after the SDK instance is destroyed are dropped without logging.
            if (getSdk().destroyed) return;

            switch (result) {
                case TIME_ALREADY_CORRECT:
                    PcLogger.info(LOG_TAG, "   PCSyncTimeController::onDone::TIME_ALREADY_CORRECT::" + timeInfo.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case TIME_CORRECTED:
                    PcLogger.info(LOG_TAG, "   PCSyncTimeController::onDone::TIME_CORRECTED::" + timeInfo.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case ERROR_CONNECTIVITY_ISSUE:
                    PcLogger.info(LOG_TAG, "   PCSyncTimeController::onDone::ERROR_CONNECTIVITY_ISSUE::" + timeInfo.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case CANCELLED_BY_USER:
                    PcLogger.info(LOG_TAG, "   PCSyncTimeController::onDone::CANCELLED_BY_USER");
                    break;
                default:
                    // A result value not listed above throws IllegalArgumentException from inside
                    // the callback.
                    throw new IllegalArgumentException(String.valueOf(result));
            }
        }
    };

    private static PCSDK getSdk() {
        return PCSDK.getInstance();
    }

    /**
     * Returns None for null or empty input. JSON keys are checked in priority order, so an object
     * holding both auth_template and user_id gives PCRestoreRequisites. Valid JSON with none of
     * the keys stays None, and the line rules are not tried.
     */
    protected static PCSDK.PCQRType detectQrType(final String s) {
        PCSDK.PCQRType qrType = PCSDK.PCQRType.None;
        if (s != null && !s.isEmpty()) {
            boolean jsonParseSuccess = false;
            try {
                JSONObject jo = new JSONObject(s);
                if (jo.has("auth_template")) {
                    qrType = PCSDK.PCQRType.PCRestoreRequisites;
                } else if (jo.has("transaction_data") || jo.has("transaction_id"))
                    qrType = PCSDK.PCQRType.PCTransaction;
                else if (jo.has("user_id"))
                    qrType = PCSDK.PCQRType.PCUser;
                else if (jo.has("type") && jo.getString("type").equals("login"))
                    qrType = PCSDK.PCQRType.PCLogin;
                else if (jo.has("pc-kyc-connector-url"))
                    qrType = PCSDK.PCQRType.PCeKYC;
                // Set only when parsing and all key checks finish. An exception, including one
                // from getString on the type value, leaves it false, so the text rules below run
                // on the same input.
                jsonParseSuccess = true;
            } catch (Exception e) {
                // noop
            }
            if (!jsonParseSuccess) {
                // Splitting on \n and then stripping \r accepts both LF and CRLF payloads. For
                // example, a seven-line "201\r\n..." gives rows[0] "201" and length 7, which the
                // user rule accepts.
                String[] rows = s.split("\\n");
                for (int i = 0; i < rows.length; i++)
                    rows[i] = rows[i].replaceAll("\\r", "");
                // A first line of "203" marks a transaction whatever the line count. A first
                // line that is not exactly three digits is not treated as a code.
                if (rows.length > 0 && rows[0].matches("\\d{3}") && Integer.valueOf(rows[0]).compareTo(TRANSACTION_CODE) == 0)
                    qrType = PCSDK.PCQRType.PCTransaction;
                else if (rows.length >= 6 && rows.length <= 9 && rows[0].matches("\\d{3}") && (Integer.valueOf(rows[0]).compareTo(USER_CODE_FIRST) == 0 || Integer.valueOf(rows[0]).compareTo(USER_CODE_SECOND) == 0))
                    qrType = PCSDK.PCQRType.PCUser;
            }
        }
        return qrType;
    }

    /**
     * Tries three readings in turn, each only when the previous one produced no date: dd.MM.yyyy,
     * then the first ten characters as yyyy-MM-dd, then the digits as a timestamp. Parse failures
     * are swallowed.
     */
    protected static Date parseDate(final String input) {
        //<dateFormat>dd.MM.yyyy</dateFormat>
        Date date = null;

        try {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            date = format.parse(input);
        }
        catch ( Exception e ) {}

        if ( date == null ) {
            //<dateFormat>yyyy-MM-dd HH:MM:SS</dateFormat>
            String inputWithoutTime = input.substring(0,Math.min(input.length(),10));
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                date = format.parse(inputWithoutTime);
            }
            catch ( Exception e ) {}
        }

        if ( date == null ) {
            //<dateFormat>millis</dateFormat>
            long millisLong = SdkUtils.parseDigitsToLong(input);
            date = new Date();
            // This last step always yields a Date, so the method never returns null. Input longer
            // than ten characters is read as milliseconds, and shorter input as seconds:
            // "1500000000" (ten characters) becomes 1500000000000 ms.
            date.setTime(input.length() > 10 ? millisLong : millisLong * 1000L);
        }

        return date;
    }

    /**
     * Returns 11 for no user, 13 when the user is not ready to sign, 1 when the expiration day has
     * passed, and 0 otherwise. Readiness is checked before expiry, so a user who is both unready
     * and expired gets 13.
     */
    protected static int getUserSignCode(final PCUser user) {
        int result;

        if (user == null) {
            result = 11;
        } else if (!user.isReadyToSign())
            result = 13;
        else {
            if (!PCHelper.isDateNotPassed(user.getExpirationDate()))
                result = 1;
            else
                result = 0;
        }

        return result;
    }

    /**
     * Any sign type other than REGULAR or AUTOSIGN, null included, gives 7. AUTOSIGN skips the
     * readiness check, so an unready but unexpired user gets 0 here but 13 under REGULAR.
     */
    protected static int getSignCodeForType(final PCUser user, PCTransactionsManager.SIGN_TYPE signType) {
        int result = 7;

        if (PCTransactionsManager.SIGN_TYPE.REGULAR == signType) {
            result = getUserSignCode(user);
        } else if (PCTransactionsManager.SIGN_TYPE.AUTOSIGN == signType) {
            if (user == null) {
                result = 11;
            } else if (!PCHelper.isDateNotPassed(user.getExpirationDate()))
                result = 1;
            else
                result = 0;
        }

        return result;
    }

    /**
     * Compares calendar days in the default time zone, not instants. A date that falls on today
     * counts as not passed even if its time is earlier than now.
     */
    protected static boolean isDateNotPassed(Date inputdate) {
        boolean result = true;
        Calendar curr = Calendar.getInstance();
        Calendar exp = Calendar.getInstance();
        long datel = inputdate.getTime();
        String datestr = String.valueOf(datel);
        // A value with ten or fewer characters is taken as seconds and multiplied by 1000. For
        // example, a getTime() of 86400 becomes 86400000 ms.
        exp.setTimeInMillis(datestr.length() > 10 ? datel : datel * 1000L);

        int yearExp = exp.get(Calendar.YEAR);
        int yearCurr = curr.get(Calendar.YEAR);
        int dayExp = exp.get(Calendar.DAY_OF_YEAR);
        int dayCurr = curr.get(Calendar.DAY_OF_YEAR);

        // The year decides first, and day-of-year matters only within the same year.
        if (yearExp < yearCurr)
            result = false;
        else if ((yearExp == yearCurr) && (dayExp < dayCurr)) {
            result = false;
        }

        return result;
    }

    /**
     * Builds a string of printable ASCII characters from '!' to '~' (no space) using SecureRandom
     * bytes. Each round draws four bytes per wanted character and rounds repeat until the length
     * is reached. Negative bytes are skipped too, since Java bytes are signed. A length of 0
     * returns an empty string after one round.
     */
    protected static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        int attempts = 0;
        do {
            byte[] randomBytes = new byte[length * 4];
            SecureRandom random = new SecureRandom();
            random.nextBytes(randomBytes);
            for (byte b : randomBytes) {
                if (b < '!' || b > '~')
                    continue; // skip non-printable letters
                sb.append((char)b);
                // Stops partway through the array once the string is full, so it never grows past
                // length.
                if (sb.length() == length)
                    break;
            }
            // The round count is used only in the debug log.
            attempts++;
        } while (sb.length() < length);
        PcLogger.debug(LOG_TAG, "Generated string by " + attempts + " cycles");
        return sb.toString();
    }
}
