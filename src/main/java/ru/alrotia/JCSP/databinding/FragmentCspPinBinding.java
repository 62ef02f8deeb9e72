/*
 * Binds the fragment_csp_pin layout, whose root is a NestedScrollView, to final fields holding six
 * child views and the root, which is stored twice as rootView and scrollView. inflate creates the
 * tree and passes it to bind, which looks each child up by id in a set order and either builds the
 * binding or throws NullPointerException with the name of the first view it could not find.
 */
package ru.alrotia.JCSP.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.alrotia.JCSP.R;

/**
 * View binding for layout fragment_csp_pin.
 */
public final class FragmentCspPinBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextInputEditText etConfirmPinField;

  @NonNull
  public final TextInputEditText etPinField;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextInputLayout tilConfirmPin;

  @NonNull
  public final TextInputLayout tilPin;

  @NonNull
  public final TextView tvAddMessage;

  @NonNull
  public final TextView tvPinMessage;

  private FragmentCspPinBinding(@NonNull NestedScrollView rootView,
      @NonNull TextInputEditText etConfirmPinField, @NonNull TextInputEditText etPinField,
      @NonNull NestedScrollView scrollView, @NonNull TextInputLayout tilConfirmPin,
      @NonNull TextInputLayout tilPin, @NonNull TextView tvAddMessage,
      @NonNull TextView tvPinMessage) {
    this.rootView = rootView;
    this.etConfirmPinField = etConfirmPinField;
    this.etPinField = etPinField;
    this.scrollView = scrollView;
    this.tilConfirmPin = tilConfirmPin;
    this.tilPin = tilPin;
    this.tvAddMessage = tvAddMessage;
    this.tvPinMessage = tvPinMessage;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCspPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCspPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the inflated root its layout parameters but does not receive it here;
    // attachToParent true adds it below and then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_csp_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCspPinBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id of that view for the error message.
    int id;
    missingId: {
      // The confirm field is checked before the main PIN field, so when both are absent the error
      // names etConfirmPinField.
      id = R.id.etConfirmPinField;
      TextInputEditText etConfirmPinField = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPinField == null) {
        break missingId;
      }

      id = R.id.etPinField;
      TextInputEditText etPinField = ViewBindings.findChildViewById(rootView, id);
      if (etPinField == null) {
        break missingId;
      }

      // scrollView is the root under another name and needs no lookup; a root of any other type
      // fails this cast with ClassCastException instead of the missing-view error.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.tilConfirmPin;
      // tilConfirmPin and tilPin are looked up on their own, apart from the edit fields, so bind
      // only requires that all four ids exist somewhere under the root, not that each edit field
      // sits inside its layout.
      TextInputLayout tilConfirmPin = ViewBindings.findChildViewById(rootView, id);
      if (tilConfirmPin == null) {
        break missingId;
      }

      id = R.id.tilPin;
      TextInputLayout tilPin = ViewBindings.findChildViewById(rootView, id);
      if (tilPin == null) {
        break missingId;
      }

      id = R.id.tvAddMessage;
      TextView tvAddMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvAddMessage == null) {
        break missingId;
      }

      id = R.id.tvPinMessage;
      TextView tvPinMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvPinMessage == null) {
        break missingId;
      }

      return new FragmentCspPinBinding((NestedScrollView) rootView, etConfirmPinField, etPinField,
          scrollView, tilConfirmPin, tilPin, tvAddMessage, tvPinMessage);
    }
    // getResourceName turns the id of the failed lookup into its full resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
