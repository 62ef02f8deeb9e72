/*
 * Key source for a Rutoken over NFC: the PIN is fixed at construction, while the PUK starts null
 * and can be filled in later through setPuk.
 */
package ru.zaltevio.mydss.sdk.v2;

final class RutokenKeysSource implements KeysSource, KeysSourcePinAccessible, KeysSourcePukInitializable, KeysSourceMediaQuerable, KeysSourceNFCRequirable
{
    private final String pin;
    /**
     * Not final because setPuk may replace it; null until then.
     */
    private String puk;

    public RutokenKeysSource(String pin) {
        this.pin = pin;
        this.puk = null;
    }

    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.RUTOKEN_NFC;
    }

    @Override
    public String getPin() {
        return pin;
    }

    @Override
    public String getPuk() {
        return puk;
    }

    @Override
    public String getMediaFilter() {
        // Filter matching tokens whose names start with rutoken_fkc
        return "(rutoken_fkc).*";
    }

    @Override
    public void setPuk(final String puk)
    {
        this.puk = puk;
    }
}
