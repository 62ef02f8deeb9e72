package ru.zaltevio.mydss.sdk.v2;

/**
 * @exclude
 * @hide
 * Should be implemented by {@link KeysSource} which could be initialized with PUK.
 */
public interface KeysSourcePukInitializable {

    /**
     * Returns the PUK used to initialize the keys source.
     */
    String getPuk();

    void setPuk(String puk);
}
