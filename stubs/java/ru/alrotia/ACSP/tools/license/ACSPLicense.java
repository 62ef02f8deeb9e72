package ru.alrotia.ACSP.tools.license;

/**
 * Stand-in for the GOST crypto provider's licence (ru.alrotia.ACSP.tools.license.ACSPLicense), which can't be had.
 * It always refuses: no licence is installed (the serial it reports is empty) and checkAndSave refuses every serial
 * with code 5, the SDK's "invalid licence", and saves nothing.
 */
public final class ACSPLicense {

    private static final int INVALID_LICENSE = 5;

    public String getSerialNumber() {
        return "";
    }

    public int checkAndSave(String serialNumber, boolean save) {
        return INVALID_LICENSE;
    }
}
