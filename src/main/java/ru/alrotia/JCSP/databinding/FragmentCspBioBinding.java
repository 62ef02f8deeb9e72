/*
 * Binds the fragment_csp_bio layout: inflate creates the LinearLayout tree and bind resolves four
 * required children by id, storing them with the root in final fields. Lookups run in a fixed
 * order inside a labeled block; the first one that finds nothing leaves the block, and the code
 * after it turns the recorded id into a resource name and throws NullPointerException, so a partly
 * bound object is never returned.
 */
package ru.alrotia.JCSP.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrotia.JCSP.R;

/**
 * View binding for layout fragment_csp_bio.
 */
public final class FragmentCspBioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bioFrameLayout;

  @NonNull
  public final Button btCancel;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final ProgressBar pbBioBar;

  @NonNull
  public final TextView tvTitle;

  private FragmentCspBioBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bioFrameLayout, @NonNull Button btCancel,
      @NonNull LinearLayout mainLayout, @NonNull ProgressBar pbBioBar,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bioFrameLayout = bioFrameLayout;
    this.btCancel = btCancel;
    this.mainLayout = mainLayout;
    this.pbBioBar = pbBioBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCspBioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCspBioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means parent only supplies layout parameters; the view is added to parent
    // afterwards when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_csp_bio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCspBioBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id of that view for the error message.
    int id;
    missingId: {
      id = R.id.bioFrameLayout;
      // findChildViewById searches the descendants of rootView and returns null when no view has
      // the id.
      LinearLayout bioFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (bioFrameLayout == null) {
        break missingId;
      }

      id = R.id.btCancel;
      Button btCancel = ViewBindings.findChildViewById(rootView, id);
      if (btCancel == null) {
        break missingId;
      }

      // mainLayout needs no lookup because it is the root itself, so it cannot be missing; it
      // fails only with ClassCastException if the root is not a LinearLayout.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.pbBioBar;
      ProgressBar pbBioBar = ViewBindings.findChildViewById(rootView, id);
      if (pbBioBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new FragmentCspBioBinding((LinearLayout) rootView, bioFrameLayout, btCancel, mainLayout,
          pbBioBar, tvTitle);
    }
    // Only one view is reported: if btCancel and tvTitle were both absent, id would still hold
    // R.id.btCancel, since the first failed check ends the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
