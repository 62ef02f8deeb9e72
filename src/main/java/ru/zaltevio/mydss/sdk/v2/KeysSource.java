/*
 * Declares one method returning a keys source's identifier.
 */
package ru.zaltevio.mydss.sdk.v2;

public interface KeysSource {
    KeysSourceIdentifier getIdentifier();
}
