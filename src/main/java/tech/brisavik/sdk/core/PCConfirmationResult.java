/*
 * Pairs a PCActionResult with the confirmation it produced; the confirmation stays null until
 * setConfirmation is called.
 */
package tech.brisavik.sdk.core;

public final class PCConfirmationResult extends PCActionResult {

    protected PCConfirmation confirmation;

    public PCConfirmationResult() {}

    /**
     * Получение информации о подтверждении.
     * @return PCConfirmation
     */
    public PCConfirmation getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(PCConfirmation confirmation) {
        this.confirmation = confirmation;
    }
}
