package ru.zaltevio.mydss.sdk.v2.core;

public final class R {
    private R() {

    }
}
