package ru.zaltevio.mydss.sdk.v2;

/**
 * Implemented by keys sources whose media can be filtered when queried.
 */
public interface KeysSourceMediaQuerable {

    /**
     * @exclude
     * @return media filter
     */
    String getMediaFilter();

}
