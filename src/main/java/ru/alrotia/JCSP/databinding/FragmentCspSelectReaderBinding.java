/*
 * Binds the fragment_csp_select_reader layout: inflate builds a NestedScrollView tree and bind
 * finds its four required children by id, returning a binding whose final fields hold them and the
 * root. The root fills both rootView and scrollView. A failed lookup leaves the labeled block with
 * id set to that view's id, and the code after the block throws NullPointerException naming it, so
 * no binding is built with a null field.
 */
package ru.alrotia.JCSP.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import ru.alrotia.JCSP.R;

/**
 * View binding for layout fragment_csp_select_reader.
 */
public final class FragmentCspSelectReaderBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextInputLayout tilReader;

  @NonNull
  public final AutoCompleteTextView tvReader;

  @NonNull
  public final TextView tvServiceMessage;

  @NonNull
  public final TextView tvText;

  private FragmentCspSelectReaderBinding(@NonNull NestedScrollView rootView,
      @NonNull NestedScrollView scrollView, @NonNull TextInputLayout tilReader,
      @NonNull AutoCompleteTextView tvReader, @NonNull TextView tvServiceMessage,
      @NonNull TextView tvText) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.tilReader = tilReader;
    this.tvReader = tvReader;
    this.tvServiceMessage = tvServiceMessage;
    this.tvText = tvText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCspSelectReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCspSelectReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies only layout parameters here; the view is attached below if attachToParent is
    // true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_csp_select_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCspSelectReaderBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id of that view for the error message.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a NestedScrollView throws
      // ClassCastException even when all child views are present.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.tilReader;
      TextInputLayout tilReader = ViewBindings.findChildViewById(rootView, id);
      if (tilReader == null) {
        break missingId;
      }

      id = R.id.tvReader;
      // tvReader is typed as AutoCompleteTextView, so the view with this id must be of that class
      // or a subclass, or the assignment fails with ClassCastException.
      AutoCompleteTextView tvReader = ViewBindings.findChildViewById(rootView, id);
      if (tvReader == null) {
        break missingId;
      }

      id = R.id.tvServiceMessage;
      TextView tvServiceMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceMessage == null) {
        break missingId;
      }

      id = R.id.tvText;
      TextView tvText = ViewBindings.findChildViewById(rootView, id);
      if (tvText == null) {
        break missingId;
      }

      return new FragmentCspSelectReaderBinding((NestedScrollView) rootView, scrollView, tilReader,
          tvReader, tvServiceMessage, tvText);
    }
    // Reached only through a break; id then names the first view in lookup order that was not
    // found, for example R.id.tvServiceMessage when it and tvText are both absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
