/*
 * Key source for generic local keys; its identifier is always KeysSourceIdentifier.localGeneric.
 */
package ru.zaltevio.mydss.sdk.v2;

public final class KeysSourceLocalGeneric implements KeysSource, KeysSourceGenericPinAccessible {

    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.localGeneric;
    }
}
