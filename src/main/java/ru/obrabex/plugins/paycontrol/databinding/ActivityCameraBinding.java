/*
 * Holds typed references to the camera screen's views, all found under one ConstraintLayout root.
 * inflate builds the view tree from the activity_camera layout and hands it to bind, which looks
 * up twelve child views in a fixed order and stops at the first one absent, naming its resource in
 * a NullPointerException. When bind succeeds, every public field is non-null and fixed for the
 * life of the binding.
 */
package ru.obrabex.plugins.paycontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.obrabex.plugins.paycontrol.R;

/**
 * Each public field is a child view assigned once and never reassigned; rootView stays private and
 * is exposed only through getRoot.
 */
public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View actionView;

  @NonNull
  public final TextView approvePhotoPreview;

  @NonNull
  public final Button cameraCaptureButton;

  @NonNull
  public final Button cameraFlashButton;

  @NonNull
  public final Button cameraReverseButton;

  @NonNull
  public final Button cameraSettingsButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView declinePhotoPreview;

  @NonNull
  public final View framePassport;

  @NonNull
  public final TextView frameText;

  @NonNull
  public final AppCompatImageView photoPreview;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private, so instances come only from bind, after all twelve lookups have returned non-null
   * views.
   */
  private ActivityCameraBinding(@NonNull ConstraintLayout rootView, @NonNull View actionView,
      @NonNull TextView approvePhotoPreview, @NonNull Button cameraCaptureButton,
      @NonNull Button cameraFlashButton, @NonNull Button cameraReverseButton,
      @NonNull Button cameraSettingsButton, @NonNull Button cancelButton,
      @NonNull TextView declinePhotoPreview, @NonNull View framePassport,
      @NonNull TextView frameText, @NonNull AppCompatImageView photoPreview,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.actionView = actionView;
    this.approvePhotoPreview = approvePhotoPreview;
    this.cameraCaptureButton = cameraCaptureButton;
    this.cameraFlashButton = cameraFlashButton;
    this.cameraReverseButton = cameraReverseButton;
    this.cameraSettingsButton = cameraSettingsButton;
    this.cancelButton = cancelButton;
    this.declinePhotoPreview = declinePhotoPreview;
    this.framePassport = framePassport;
    this.frameText = frameText;
    this.photoPreview = photoPreview;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added by hand below; when attachToParent
    // is true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so the returned fields point into the tree that now sits in
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out of this labelled block, skipping the return and falling
    // through to the error below.
    missingId: {
      id = R.id.actionView;
      // ViewBindings.findChildViewById searches the views under rootView and returns null when
      // none has this ID.
      View actionView = ViewBindings.findChildViewById(rootView, id);
      if (actionView == null) {
        break missingId;
      }

      id = R.id.approvePhotoPreview;
      TextView approvePhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (approvePhotoPreview == null) {
        break missingId;
      }

      id = R.id.camera_capture_button;
      Button cameraCaptureButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraCaptureButton == null) {
        break missingId;
      }

      id = R.id.camera_flash_button;
      Button cameraFlashButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraFlashButton == null) {
        break missingId;
      }

      id = R.id.camera_reverse_button;
      Button cameraReverseButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraReverseButton == null) {
        break missingId;
      }

      id = R.id.camera_settings_button;
      Button cameraSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraSettingsButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.declinePhotoPreview;
      TextView declinePhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (declinePhotoPreview == null) {
        break missingId;
      }

      id = R.id.frame_passport;
      View framePassport = ViewBindings.findChildViewById(rootView, id);
      if (framePassport == null) {
        break missingId;
      }

      id = R.id.frame_text;
      TextView frameText = ViewBindings.findChildViewById(rootView, id);
      if (frameText == null) {
        break missingId;
      }

      id = R.id.photoPreview;
      AppCompatImageView photoPreview = ViewBindings.findChildViewById(rootView, id);
      if (photoPreview == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      return new ActivityCameraBinding((ConstraintLayout) rootView, actionView, approvePhotoPreview,
          cameraCaptureButton, cameraFlashButton, cameraReverseButton, cameraSettingsButton,
          cancelButton, declinePhotoPreview, framePassport, frameText, photoPreview, viewFinder);
    }
    // Reached only through a break. Example: if camera_flash_button is absent, the first three
    // lookups succeed, id holds R.id.camera_flash_button, the remaining views are never checked,
    // and that ID's full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
