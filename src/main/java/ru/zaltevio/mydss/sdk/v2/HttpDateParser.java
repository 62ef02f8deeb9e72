/*
 * Parses HTTP date header values as GMT by trying three well-known layouts in turn and returning
 * the first that consumes input. Formatters come from a per-thread cache, because SimpleDateFormat
 * instances keep mutable state and must not be shared between threads. Two-digit years are
 * anchored to a fixed start instant.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.lang.ref.SoftReference;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

abstract class HttpDateParser {
    protected static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    /**
     * Tried in order: the RFC 1123 layout, the RFC 850 layout with two-digit years, and the
     * asctime layout.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy",
    };

    /**
     * Midnight on the first of January 2000 GMT. Passed to set2DigitYearStart, it maps a two-digit
     * year into the 100 years from this instant, so "94" parses as 2094.
     */
    private static final Date TWO_DIGIT_YEAR_START;
    static {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(GMT);
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        TWO_DIGIT_YEAR_START = calendar.getTime();
    }

    
    /**
     * Returns the first pattern's result whose parse position advanced, or null when none consumed
     * any character. A trailing unmatched suffix is still accepted, since only the advance is
     * checked. A null argument throws from length().
     */
    protected static Date parseHttpDate(String dateValue) {
        // trim single quotes around date if present
        if (dateValue.length() > 1 && dateValue.startsWith("'") && dateValue.endsWith("'")) {
            // A lone "'" is kept as is, because the string must be longer than one character
            // before the quotes are stripped.
            dateValue = dateValue.substring(1, dateValue.length() - 1);
        }

        for (String dateFormat : DATE_FORMATS) {
            SimpleDateFormat dateParser = SimpleDateFormatCache.getFormat(dateFormat);
            // Set on every call because the same formatter instance is reused on this thread.
            dateParser.set2DigitYearStart(TWO_DIGIT_YEAR_START);
            ParsePosition position = new ParsePosition(0);
            Date result = dateParser.parse(dateValue, position);
            if (position.getIndex() != 0) {
                return result;
            }
        }
        return null;
    }

    /**
     * Holds a per-thread map from pattern to formatter behind a SoftReference, so the map can be
     * reclaimed under memory pressure and is rebuilt on the next lookup.
     */
    static abstract class SimpleDateFormatCache {
        private static final ThreadLocal cache = new ThreadLocal() {
            protected SoftReference initialValue() {
                return new SoftReference(new HashMap());
            }
        };

        protected static SimpleDateFormat getFormat(String pattern) {
            Map formats = (Map)((SoftReference)cache.get()).get();
            // The soft reference was cleared by the garbage collector, so a fresh map is created
            // and stored for this thread.
            if (formats == null) {
                formats = new HashMap();
                cache.set(new SoftReference(formats));
            }

            SimpleDateFormat format = (SimpleDateFormat)((Map)formats).get(pattern);
            if (format == null) {
                // Locale.US keeps English day and month names regardless of the device locale.
                format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                ((Map)formats).put(pattern, format);
            }

            return format;
        }
    }
}
