/*
 * Binds the show grid layout, whose only required child is a RecyclerView under a ConstraintLayout
 * root; with a single lookup, bind checks it directly and throws at once instead of using a
 * labeled block.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileControllerShowGridBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView showRecycler;

  private MobileControllerShowGridBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView showRecycler) {
    this.rootView = rootView;
    this.showRecycler = showRecycler;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerShowGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerShowGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_controller_show_grid, parent, false);
    // parent must be non-null when this is true; inflating with false and adding here still lets
    // parent supply the root's layout params.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerShowGridBinding bind(@NonNull View rootView) {
    // If show_recycler is absent from the tree passed in, the NullPointerException names it by
    // resource name and no instance is created.
    int id = R.id.show_recycler;
    RecyclerView showRecycler = ViewBindings.findChildViewById(rootView, id);
    if (showRecycler == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast runs after the lookup, so a missing recycler is reported before a wrong root type
    // would be.
    return new MobileControllerShowGridBinding((ConstraintLayout) rootView, showRecycler);
  }
}
