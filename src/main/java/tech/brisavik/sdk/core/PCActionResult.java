/*
 * Abstract base that holds a transaction and an error, both null until a setter assigns them. The
 * protected constructor limits creation to subclasses and this package.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAbstractError;

public abstract class PCActionResult {
  protected PCTransaction transaction;
  protected PCAbstractError error;

  protected PCActionResult() {
  }

  public PCAbstractError getError() {
    return this.error;
  }
  public PCTransaction getTransaction() {
    return this.transaction;
  }
  public void setError(PCAbstractError error) {
    this.error = error;
  }
  public void setTransaction(PCTransaction transaction) {
    this.transaction = transaction;
  }

}
