package ru.zaltevio.mydss.sdk.v2;

/**
 * Маркерный интерфейс источника ключей с доступом по PIN-коду.
 */
public interface KeysSourceGenericPinAccessible {
}
