package app.liveness;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia;
import com.zenmebex.liveness.sdk.customization.Icon;

import java.util.ArrayList;
import java.util.List;

/**
 * A application-configured interface used by the framework to update the application GUI.
 */
public interface ScanView extends LifecycleOwner {

  Context getUiContext();

  /**
   * The framework requests to update the hint.
   * @param hint The hint message resource id.
   * @param hintIcon The hint icon.
   */
  void updateHint(int hint, Icon hintIcon);

  static final class ScanViewDefaults {

    /**
     * Update hint text without icon.
     */
    public static void updateHintWithoutIcon(ScanView fragment, int hint) {
      fragment.updateHint(hint, null);
    }

    // Bit 2 of the mask drops the results, bit 4 drops the message.
    public static void shutDownWithDefaults(ScanView fragment, int result, ArrayList analysisResults, String message, int whatever) {
      // With mask 6 both results and message arrive as null whatever was passed.
      fragment.shutDown(result,
          (whatever & 2) != 0 ? null : analysisResults,
          (whatever & 4) != 0 ? null : message);
    }
  }

  /**
   * @param isFaceFitted {@code true} if the face is fitted into the frame, {@code false} otherwise.
   */
  void setFaceFitted(boolean isFaceFitted);

  void startScan();

  void stopScan();

  /**
   * Ends the scan with the given code; results and message may be null.
   */
  void shutDown(int resultCode,
      List<? extends OzAbstractMedia> results,
      String message);

  /**
   * Called with the measured brightness when the frame is too dark.
   */
  void lowLightDetected(float brightness);

  /**
   * Ratio is the frame height relative to the view.
   */
  void updateFrameRelativeHeight(float ratio);

  void showActionTimeoutDialog();

}
