package tech.brisavik.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Xml;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Helpers of the SDK: JSON and text parsing, URLs of the signing server's API, its error answers.
 */
final class SdkUtils {

    private SdkUtils() {
    }

    /**
     * @return the string value, or null when the key is missing or null
     */
    static String optStringOrNull(JSONObject json, String key) {
        // The isNull check keeps a JSON null from coming back as the text "null". A null object
        // also gives null.
        return json == null || !json.has(key) || json.isNull(key) ? null : json.optString(key);
    }

    static int getIntOrZero(JSONObject json, String key) {
        return json.optInt(key, 0);
    }

    static int getIntOrMinusOne(JSONObject json, String key) {
        return json.optInt(key, -1);
    }

    static boolean getBooleanOrFalse(JSONObject json, String key) {
        return json.optBoolean(key, false);
    }

    /**
     * "true" (any case) and "1" are true, anything else false.
     */
    static boolean parseBoolean(String value) {
        // Surrounding spaces are ignored, so " TRUE " is true and "yes" is false.
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    /**
     * The number that the digits of the text make (other characters are skipped), 0 without digits.
     */
    static int parseIntDigits(String value) {
        // The cast keeps only the low 32 bits, e.g. "4294967297" gives 1.
        return (int) parseDigitsToLong(value);
    }

    static long parseDigitsToLong(String value) {
        // Example: "+7 (900) 12-34" gives 79001234, and "-5" gives 5 because the sign is dropped.
        // More than 19 digits overflow Long.parseLong, which throws NumberFormatException.
        String digits = value == null ? "" : value.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Parses the JSON text and descends into the nested objects named by the keys.
     */
    static JSONObject parseNestedJson(String json, String... keys) throws JSONException {
        JSONObject result = new JSONObject(json);
        for (String key : keys) {
            // A missing or non-object key throws JSONException.
            result = result.getJSONObject(key);
        }
        return result;
    }

    static String toUtf8(String text) {
        // Unpaired surrogates come back as '?'. Other text is unchanged.
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    static long toSeconds(long millis) {
        // Truncates, e.g. 1999 ms give 1 s.
        return millis / 1000L;
    }

    static XmlPullParser createXmlParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /**
     * Whether the storage and KeyStore names of the SDK's former package are used; this build uses the
     * current ones.
     */
    static boolean isLegacy() {
        return false;
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static void logBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            PcLogger.verbose("SdkUtils", key + " = " + bundle.get(key));
        }
    }

    /**
     * @param plain true for a readable form (logs), false for a URL-encoded one
     * @return "?name=value&..." or "" for no parameters
     */
    static String encodeQuery(Bundle params, boolean plain) {
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet()) {
            // A null value becomes the text "null".
            String value = String.valueOf(params.get(key));
            query.append(query.length() == 0 ? '?' : '&').append(plain ? key : encode(key)).append('=')
                    .append(plain ? value : encode(value));
        }
        return query.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            // UTF-8 is always supported in Java, so the raw text is returned only on an unexpected
            // failure.
            return text;
        }
    }

    /**
     * Devices before Android 5.1 have TLS 1.2 but don't enable it: then https connections get a socket
     * factory that does.
     */
    static void ensureTls12() {
        // The instanceof check keeps the factory from being installed twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
                && !(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsSocketFactory)) {
            try {
                SSLContext context = SSLContext.getInstance("TLSv1.2");
                // Null arguments mean the default key managers, trust managers and random source.
                context.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(context));
            } catch (Exception e) {
                PcLogger.error("SdkUtils", "Cannot enable TLS 1.2", e);
            }
        }
    }

    /**
     * {base}/{path}
     */
    static String buildUrlWithPath(String base, String path) {
        return join(base, path);
    }

    /**
     * {base}/{request path}
     */
    static String buildRequestUrl(String base, Request request) {
        return join(base, request.buildPath());
    }

    /**
     * {base}/{prefix}/{system id}/users/{user id}/{request path}
     */
    static String buildUserRequestUrl(String base, String prefix, Request request, PCUser user) {
        // Only the system and user ids are path-encoded. The prefix and the request path go in as
        // they are.
        return join(join(base, prefix + "/" + Uri.encode(user.systemId) + "/users/" + Uri.encode(user.userId)),
                request.buildPath());
    }

    private static String join(String base, String path) {
        // Exactly one slash is trimmed on each side: "a/" and "/b" give "a/b". A null or empty
        // path gives the base without a trailing slash.
        String head = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return path == null || path.isEmpty() ? head : head + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * The error of a failed answer: {"answer":{"result":{"error_code":..,"error_message":..}}}, or the
     * body as it is when it has no such result.
     */
    static PCNetError parseErrorResponse(Request.RequestEnum request, int httpCode, String body) {
        try {
            JSONObject result = parseNestedJson(body, "answer", "result");
            // error_code must be present and an int. Any failure gives code -1 with the whole body
            // as the message.
            return new PCNetError(httpCode, result.getInt("error_code"), optStringOrNull(result, "error_message"));
        } catch (Exception e) {
            PcLogger.warn("SdkUtils", "No error result in the answer to " + request + " (" + httpCode + ")");
            return new PCNetError(httpCode, -1, body);
        }
    }

    /**
     * Text, Binary or Combined, by which of the two the transaction has.
     */
    static PCTransaction.TransactionDataType resolveStringDataType(String binaryReference, String text) {
        // An empty reference counts as no binary, while any non-null text counts, even an empty
        // one.
        return dataType(binaryReference != null && !binaryReference.isEmpty(), text != null);
    }

    static PCTransaction.TransactionDataType resolveFileDataType(File binaryData, String text) {
        // File.length() is 0 for a missing file, so a missing file counts as no binary.
        return dataType(binaryData != null && binaryData.length() > 0, text != null);
    }

    private static PCTransaction.TransactionDataType dataType(boolean binary, boolean text) {
        if (binary) {
            return text ? PCTransaction.TransactionDataType.Combined : PCTransaction.TransactionDataType.Binary;
        }
        // Without binary data the type is Text, even when the text is null.
        return PCTransaction.TransactionDataType.Text;
    }
}
