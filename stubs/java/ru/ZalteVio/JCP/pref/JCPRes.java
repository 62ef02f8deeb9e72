package ru.ZalteVio.JCP.pref;

/**
 * Stand-in for the GOST crypto provider's resource loader (ru.ZalteVio.JCP.pref.JCPRes). The stand-in's messages are
 * in its code, so there are no resource files to load.
 */
public final class JCPRes {

    private JCPRes() {
    }

    public static void load() {
    }
}
