/*
 * View binding for the log layout. inflate and bind build it from a LinearLayout root and resolve
 * the scroll view, the log text and the clear button through LivenessBinding.find, so a missing id
 * fails the same way as on the liveness screen.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenmebex.liveness.sdk.R;

/**
 * Holds typed references to the views of log, the SDK's log screen.
 */
public final class LogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull public final ScrollView scrollView;
  @NonNull public final TextView logText;
  @NonNull public final Button clearButton;

  private LogBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    scrollView = LivenessBinding.find(rootView, R.id.scrollView);
    logText = LivenessBinding.find(rootView, R.id.logText);
    clearButton = LivenessBinding.find(rootView, R.id.clearButton);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in LivenessBinding, the layout is inflated detached and added by hand, and a null parent
    // with attachToParent set throws.
    View root = inflater.inflate(R.layout.log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogBinding bind(@NonNull View rootView) {
    // A root that is not a LinearLayout fails with ClassCastException.
    return new LogBinding((LinearLayout) rootView);
  }
}
