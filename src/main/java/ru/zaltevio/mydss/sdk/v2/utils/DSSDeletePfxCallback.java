package ru.zaltevio.mydss.sdk.v2.utils;

/**
 * Callbacks to handle the server responding on PFX deletion
 */
public interface DSSDeletePfxCallback extends DSSErrorsHandler {
    /**
     * The server successfully deleted the requested PFX
     */
    void success();
}
