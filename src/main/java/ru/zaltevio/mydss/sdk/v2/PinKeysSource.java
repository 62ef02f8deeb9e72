/*
 * Immutable keys source that carries the PIN given at construction and always reports the LOCAL
 * identifier.
 */
package ru.zaltevio.mydss.sdk.v2;

final class PinKeysSource implements KeysSource, KeysSourcePinAccessible {

    private final String pin;

    public PinKeysSource(String pin) {
        this.pin = pin;
    }

    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.LOCAL;
    }

    @Override
    public String getPin() {
        return pin;
    }
}
