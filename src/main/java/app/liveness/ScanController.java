package app.liveness;

import android.content.Context;
import android.util.Size;

import com.zenmebex.liveness.sdk.core.model.OzAction;

import databinding.LivenessBinding;

import java.util.List;

/**
 * A front view to control the liveness engine.
 */
public interface ScanController {

  /**
   * Whether the engine is ready for work.
   */
  boolean isReady();

  /**
   * Pushes the ui-bindings into the scanner.
   */
  void attach(LivenessBinding livenessBinding, Context appContext);

  /**
   * Pushes the configured actions into the scanner.
   */
  void setActions(Context appContext, List<? extends OzAction> actions);

  /**
   * Returns the preview size.
   */
  Size getPreviewSize();

  /**
   * Starts frame capture on the engine.
   */
  void startCapture();

  /**
   * Stops frame capture without releasing the engine.
   */
  void stopCapture();

  /**
   * Returns the engine to its initial state so it can be reused.
   */
  void reset();

  /**
   * Frees engine resources; the controller is not expected to be used afterward.
   */
  void release();

}
