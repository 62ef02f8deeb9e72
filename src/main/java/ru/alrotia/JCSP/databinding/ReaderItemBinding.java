/*
 * Binds the reader_item layout, a LinearLayout root with one TextView found under the platform id
 * android.R.id.text1; inflate creates the view and bind looks up that child, returning the binding
 * or throwing NullPointerException with the resource name when it is absent.
 */
package ru.alrotia.JCSP.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrotia.JCSP.R;

/**
 * View binding for layout reader_item.
 */
public final class ReaderItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView text1;

  private ReaderItemBinding(@NonNull LinearLayout rootView, @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters at this point; attaching happens below when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.reader_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderItemBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id of that view for the error message.
    int id;
    missingId: {
      // The id comes from android.R rather than the app's R, so the layout must give its TextView
      // that platform id for the lookup to succeed.
      id = android.R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      return new ReaderItemBinding((LinearLayout) rootView, text1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
