package ru.zaltevio.mydss.sdk.v2;

/**
 * @exclude
 * @hide
 * Should be implemented by {@link KeysSource} having PIN.
 */
public interface KeysSourcePinAccessible {

    /**
     * Returns the PIN used to access the keys source.
     */
    String getPin();
}
