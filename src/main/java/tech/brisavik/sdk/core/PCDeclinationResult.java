/*
 * Counterpart result for declined actions, holding a PCDeclination that stays null until
 * setDeclination is called.
 */
package tech.brisavik.sdk.core;

public class PCDeclinationResult extends PCActionResult {
    protected PCDeclination declination;

    public PCDeclinationResult() { }

    /**
     * Получение информации об отклонении.
     * @return PCDeclination
     */
    public PCDeclination getDeclination() {
        return declination;
    }

    public void setDeclination(PCDeclination declination) {
        this.declination = declination;
    }
}
