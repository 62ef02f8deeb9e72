package app.liveness;

import com.zenmebex.liveness.sdk.core.Cancelable;

/**
 * The class that can cancel the liveness engine.
 */
public final class ScanCanceller implements Cancelable {
  /**
   * The session whose view is shut down on cancel.
   */
  public final BaseLivenessSession scanTask;

  public ScanCanceller(BaseLivenessSession scanTask) {
    this.scanTask = scanTask;
  }

  /**
   * Shuts the scan view down with result code 7.
   */
  @Override
  public void cancel() {
    // Mask 6 sets bits 2 and 4, so the passed results and message are dropped anyway.
    ScanView.ScanViewDefaults.shutDownWithDefaults(scanTask.view, 7, null, null, 6);
  }
}
