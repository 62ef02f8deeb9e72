/*
 * Names where signing keys come from using a single string value, with three shared constants for
 * local, generic local and NFC-token keys. parse maps a stored string back to one of those
 * constants, and getValue gives the string to store. Parcel and Java serialization carry only the
 * string, so a restored object is a new instance rather than a constant. Compare identifiers with
 * equals, which compares the strings.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Identifier of a {@link KeysSource}. Used to determine details about used keys.
 */
public final class KeysSourceIdentifier implements Parcelable, Serializable {

    static KeysSourceIdentifier LOCAL = new KeysSourceIdentifier("local");
    public static KeysSourceIdentifier localGeneric = new KeysSourceIdentifier("localGeneric");
    /**
     * Keys, stored on RuToken
     */
    static KeysSourceIdentifier RUTOKEN_NFC = new KeysSourceIdentifier("rutokenNFC");

    public static final Creator<KeysSourceIdentifier> CREATOR = new Creator<KeysSourceIdentifier>() {
        @Override
        public KeysSourceIdentifier createFromParcel(Parcel in) {
            return new KeysSourceIdentifier(in);
        }

        @Override
        public KeysSourceIdentifier[] newArray(int size) {
            return new KeysSourceIdentifier[size];
        }
    };

    private final String value;

    private KeysSourceIdentifier(String keysSource) {
        this.value = keysSource;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof KeysSourceIdentifier)) {
            return false;
        }
        KeysSourceIdentifier that = (KeysSourceIdentifier) other;
        // Identity is the string alone, so a copy restored from a parcel equals the constant it
        // came from.
        return this.value.equals(that.value);
    }

    @Override
    public String toString() {
        return "KeysSourceIdentifier{" +
                "value='" + value + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    /**
     * @exclude
     * @param value value from {@link #getValue()}
     * @return a parsed object
     */
    public static KeysSourceIdentifier parse(String value) {
        // Null and unknown strings both fall back to localGeneric, but only unknown ones are
        // logged. For example, "rutokenNFC" yields RUTOKEN_NFC, while "abc" logs a warning and
        // yields localGeneric.
        if (value == null) {
            return localGeneric;
        } else if (value.equals(localGeneric.value)) {
            return localGeneric;
        } else if (value.equals(LOCAL.value)) {
            return LOCAL;
        } else if (value.equals(RUTOKEN_NFC.value)) {
            return RUTOKEN_NFC;
        }
        DssLog.warning("KeysSourceIdentifier",
                       "Failed parse from string: " + value);
        return localGeneric;
    }

    private KeysSourceIdentifier(Parcel parcel) {
        // Reads back the one string written by writeToParcel.
        value = parcel.readString();
    }

    public String getValue() {
        return value;
    }

}
