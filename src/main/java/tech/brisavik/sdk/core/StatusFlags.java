package tech.brisavik.sdk.core;

/**
 * Bits of a key's flags (see {@link PCUser}): 0 device fingerprint, 1 events, 2 device info, 3 SIM info,
 * 4 location, 16 online credentials.
 */
final class StatusFlags {

    private StatusFlags() {
    }

    static boolean isBit1(int flags) {
        return isSet(flags, 1);
    }

    static boolean isBit2(int flags) {
        return isSet(flags, 2);
    }

    static boolean isBit3(int flags) {
        return isSet(flags, 3);
    }

    static boolean isBit4(int flags) {
        return isSet(flags, 4);
    }

    static boolean isBit16(int flags) {
        return isSet(flags, 16);
    }

    /**
     * Only bit 0 changes; every other bit passes through.
     */
    static int setBit0(int flags, boolean value) {
        return value ? flags | 1 : flags & ~1;
    }

    /**
     * Bit 16 is 1 << 16 = 65536, so flags 65537 have bits 0 and 16 set.
     */
    private static boolean isSet(int flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }
}
