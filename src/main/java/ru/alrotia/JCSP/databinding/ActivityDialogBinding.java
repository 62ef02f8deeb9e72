/*
 * Wraps the activity_dialog layout, whose root must be a LinearLayout, in an object that holds
 * that root; inflate builds the view tree and hands it to bind, which casts it and constructs the
 * binding.
 */
package ru.alrotia.JCSP.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.alrotia.JCSP.R;

/**
 * View binding for layout activity_dialog.
 */
public final class ActivityDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @Nullable
  public final LinearLayout emptyLayout;

  private ActivityDialogBinding(@NonNull LinearLayout rootView,
      @Nullable LinearLayout emptyLayout) {
    this.rootView = rootView;
    this.emptyLayout = emptyLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout parameters from parent without
    // attaching the view; attaching happens below only when asked, and then parent must not be
    // null.
    View root = inflater.inflate(R.layout.activity_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDialogBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is reused as emptyLayout, so both fields refer to the same view; a root that is not
    // a LinearLayout fails this cast with ClassCastException.
    LinearLayout emptyLayout = (LinearLayout) rootView;

    return new ActivityDialogBinding((LinearLayout) rootView, emptyLayout);
  }
}
