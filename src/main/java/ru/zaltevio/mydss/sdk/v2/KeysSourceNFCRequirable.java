package ru.zaltevio.mydss.sdk.v2;

/**
 * @exclude
 * Marker interface for keys sources
 * which require using NFC for communicating with them.
 */
public interface KeysSourceNFCRequirable {

}
