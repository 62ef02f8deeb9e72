/*
 * View binding for the activity_action layout. inflate inflates the layout, and bind casts the
 * root to RelativeLayout. The private constructor looks up each child through find, which
 * LogBinding reuses. The fields are final, so a binding stays tied to the view tree it was built
 * from.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.zenmebex.liveness.sdk.R;
import com.zenmebex.liveness.sdk.screens.FaceFrameView;

/**
 * Holds typed references to every view with an id in activity_action, the liveness screen, resolved
 * once so the activity, the fragment and the camera sessions avoid repeated lookups and casts.
 */
public final class LivenessBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull public final View statusBar;
  @NonNull public final View toolbar;
  @NonNull public final TextView tvTitle;
  @NonNull public final ImageView btnClose;
  @NonNull public final TextView centerHint;
  @NonNull public final TextView tvVersion;
  @NonNull public final TextView tvLog;
  @NonNull public final TextView tvAntiscam;
  @NonNull public final ImageView logo;
  @NonNull public final View btnLogs;
  @NonNull public final LinearLayout llAntiscam;
  @NonNull public final LottieAnimationView lottieAntiscam;
  @NonNull public final LottieAnimationView lottieHint;
  @NonNull public final FaceFrameView faceFrame;
  /**
   * preview is the Camera2 TextureView and previewX the CameraX PreviewView;
   * CameraController.attach shows the first and hides the second.
   */
  @NonNull public final TextureView preview;
  @NonNull public final PreviewView previewX;

  /**
   * Lookups run in field order, so the first missing id stops construction and the later ones are
   * never reached.
   */
  private LivenessBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
    statusBar = find(rootView, R.id.statusBar);
    toolbar = find(rootView, R.id.toolbar);
    tvTitle = find(rootView, R.id.tvTitle);
    btnClose = find(rootView, R.id.btnClose);
    centerHint = find(rootView, R.id.centerHint);
    tvVersion = find(rootView, R.id.tvVersion);
    tvLog = find(rootView, R.id.tvLog);
    tvAntiscam = find(rootView, R.id.tvAntiscam);
    logo = find(rootView, R.id.logo);
    btnLogs = find(rootView, R.id.btnLogs);
    llAntiscam = find(rootView, R.id.llAntiscam);
    lottieAntiscam = find(rootView, R.id.lottieAntiscam);
    lottieHint = find(rootView, R.id.lottieHint);
    faceFrame = find(rootView, R.id.faceFrame);
    preview = find(rootView, R.id.preview);
    previewX = find(rootView, R.id.previewX);
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LivenessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LivenessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and added by hand, so the parent only supplies layout
    // params. attachToParent with a null parent throws.
    View root = inflater.inflate(R.layout.activity_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every child is required: a layout lacking one fails with the name of the missing id.
   */
  @NonNull
  public static LivenessBinding bind(@NonNull View rootView) {
    // A root that is not a RelativeLayout fails here with ClassCastException.
    return new LivenessBinding((RelativeLayout) rootView);
  }

  @NonNull
  static <T extends View> T find(@NonNull View rootView, int id) {
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException(
          "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }
}
