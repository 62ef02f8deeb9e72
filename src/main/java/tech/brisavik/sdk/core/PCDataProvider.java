package tech.brisavik.sdk.core;

/**
 * Base class for custom DataProviders
 * that supply data block by block.
 */
public abstract class PCDataProvider {
    /**
     * Callers are expected to check hasMoreData before requesting the next block.
     */
    public abstract byte[] getNextDataBlock();
    public abstract boolean hasMoreData();
}
