/*
 * Holds typed references to the settings menu's views under a LinearLayout root: a default
 * settings entry plus hdr, quality and ratio entries, each a ConstraintLayout with a name
 * TextView, and for the last three a value TextView. inflate builds the settings_menu layout and
 * passes it to bind, which looks up eleven children in order and throws a NullPointerException
 * naming the first missing ID. The root itself also serves as the settingsMenu field.
 */
package ru.obrabex.plugins.paycontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.obrabex.plugins.paycontrol.R;

/**
 * Fields are set once at construction; settingsMenu and rootView refer to the same LinearLayout
 * object.
 */
public final class SettingsMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout defaultSettingsButton;

  @NonNull
  public final TextView defaultSettingsButtonName;

  @NonNull
  public final ConstraintLayout hdrButton;

  @NonNull
  public final TextView hdrButtonName;

  @NonNull
  public final TextView hdrButtonValue;

  @NonNull
  public final ConstraintLayout qualityButton;

  @NonNull
  public final TextView qualityButtonName;

  @NonNull
  public final TextView qualityButtonValue;

  @NonNull
  public final ConstraintLayout ratioButton;

  @NonNull
  public final TextView ratioButtonName;

  @NonNull
  public final TextView ratioButtonValue;

  /**
   * Not a looked-up child: bind fills it with the root view itself.
   */
  @NonNull
  public final LinearLayout settingsMenu;

  /**
   * Private; only bind calls it, once all eleven lookups are non-null.
   */
  private SettingsMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout defaultSettingsButton,
      @NonNull TextView defaultSettingsButtonName, @NonNull ConstraintLayout hdrButton,
      @NonNull TextView hdrButtonName, @NonNull TextView hdrButtonValue,
      @NonNull ConstraintLayout qualityButton, @NonNull TextView qualityButtonName,
      @NonNull TextView qualityButtonValue, @NonNull ConstraintLayout ratioButton,
      @NonNull TextView ratioButtonName, @NonNull TextView ratioButtonValue,
      @NonNull LinearLayout settingsMenu) {
    this.rootView = rootView;
    this.defaultSettingsButton = defaultSettingsButton;
    this.defaultSettingsButtonName = defaultSettingsButtonName;
    this.hdrButton = hdrButton;
    this.hdrButtonName = hdrButtonName;
    this.hdrButtonValue = hdrButtonValue;
    this.qualityButton = qualityButton;
    this.qualityButtonName = qualityButtonName;
    this.qualityButtonValue = qualityButtonValue;
    this.ratioButton = ratioButton;
    this.ratioButtonName = ratioButtonName;
    this.ratioButtonValue = ratioButtonValue;
    this.settingsMenu = settingsMenu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached and then added by hand below; when attachToParent is true, parent
    // must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.settings_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so the fields point into the tree now held by parent.
    return bind(root);
  }

  @NonNull
  public static SettingsMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labelled block, skipping the return and falling through
    // to the error at the end.
    missingId: {
      id = R.id.default_settings_button;
      // ViewBindings.findChildViewById searches below rootView and returns null when no view has
      // this ID.
      ConstraintLayout defaultSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (defaultSettingsButton == null) {
        break missingId;
      }

      id = R.id.default_settings_button_name;
      TextView defaultSettingsButtonName = ViewBindings.findChildViewById(rootView, id);
      if (defaultSettingsButtonName == null) {
        break missingId;
      }

      id = R.id.hdr_button;
      ConstraintLayout hdrButton = ViewBindings.findChildViewById(rootView, id);
      if (hdrButton == null) {
        break missingId;
      }

      id = R.id.hdr_button_name;
      TextView hdrButtonName = ViewBindings.findChildViewById(rootView, id);
      if (hdrButtonName == null) {
        break missingId;
      }

      id = R.id.hdr_button_value;
      TextView hdrButtonValue = ViewBindings.findChildViewById(rootView, id);
      if (hdrButtonValue == null) {
        break missingId;
      }

      id = R.id.quality_button;
      ConstraintLayout qualityButton = ViewBindings.findChildViewById(rootView, id);
      if (qualityButton == null) {
        break missingId;
      }

      id = R.id.quality_button_name;
      TextView qualityButtonName = ViewBindings.findChildViewById(rootView, id);
      if (qualityButtonName == null) {
        break missingId;
      }

      id = R.id.quality_button_value;
      TextView qualityButtonValue = ViewBindings.findChildViewById(rootView, id);
      if (qualityButtonValue == null) {
        break missingId;
      }

      id = R.id.ratio_button;
      ConstraintLayout ratioButton = ViewBindings.findChildViewById(rootView, id);
      if (ratioButton == null) {
        break missingId;
      }

      id = R.id.ratio_button_name;
      TextView ratioButtonName = ViewBindings.findChildViewById(rootView, id);
      if (ratioButtonName == null) {
        break missingId;
      }

      id = R.id.ratio_button_value;
      TextView ratioButtonValue = ViewBindings.findChildViewById(rootView, id);
      if (ratioButtonValue == null) {
        break missingId;
      }

      // Taken from the root rather than found by ID, so it needs no null check and can never
      // trigger the missing-view error.
      LinearLayout settingsMenu = (LinearLayout) rootView;

      return new SettingsMenuBinding((LinearLayout) rootView, defaultSettingsButton,
          defaultSettingsButtonName, hdrButton, hdrButtonName, hdrButtonValue, qualityButton,
          qualityButtonName, qualityButtonValue, ratioButton, ratioButtonName, ratioButtonValue,
          settingsMenu);
    }
    // Reached only through a break. Example: if hdr_button_value is absent, the first four lookups
    // succeed, id holds R.id.hdr_button_value, the quality and ratio views are never checked, and
    // that ID's resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
