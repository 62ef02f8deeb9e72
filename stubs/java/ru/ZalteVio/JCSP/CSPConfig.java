package ru.ZalteVio.JCSP;

import android.content.Context;

import java.io.File;

import ru.alrotia.ACSP.tools.license.ACSPLicense;

/**
 * Stand-in for the GOST crypto provider's set-up (ru.ZalteVio.JCSP.CSPConfig). init makes the provider's work folder
 * in the app's data dir: alrotia/etc, where the SDK puts its config and licence files, and alrotia/keys/local, which
 * holds the key containers of the native stand-in (stubs/native/dsswrapper.c). It answers 0, 1 without a context, or
 * 4 when a folder can't be made (the codes of the SDK's message table). The stand-in has no settings to read from the
 * config files.
 */
public final class CSPConfig {

    private static volatile File keysDir;

    private CSPConfig() {
    }

    public static int init(Context context) {
        if (context == null) {
            return 1;
        }
        File home = new File(context.getDataDir(), "alrotia");
        File etc = new File(home, "etc");
        File keys = new File(home, "keys/local");
        if (!(etc.isDirectory() || etc.mkdirs()) || !(keys.isDirectory() || keys.mkdirs())) {
            return 4;
        }
        keysDir = keys;
        return 0;
    }

    /** The folder of the key containers, or null before init; the native stand-in keeps its containers there. */
    public static File getKeysDir() {
        return keysDir;
    }

    public static CSPProviderInfo getCSPProviderInfo() {
        return new CSPProviderInfo();
    }

    public static final class CSPProviderInfo {
        public ACSPLicense getLicense() {
            return new ACSPLicense();
        }
    }
}
