/*
 * Wraps a layout whose root is itself a ShowGridItemView, with no child references. inflate
 * creates it and bind only checks for null and casts. Child views, if any, are left to the root
 * view's own code.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView;

public final class MobileViewShowGridItemInflatableBinding implements ViewBinding {
  @NonNull
  private final ShowGridItemView rootView;

  private MobileViewShowGridItemInflatableBinding(@NonNull ShowGridItemView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ShowGridItemView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewShowGridItemInflatableBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters. Attachment is done by addView, which needs a
   * non-null parent when attachToParent is true.
   */
  @NonNull
  public static MobileViewShowGridItemInflatableBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_view_show_grid_item_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails with a NullPointerException named rootView when given null. A root of any other class
   * fails the cast with a ClassCastException.
   */
  @NonNull
  public static MobileViewShowGridItemInflatableBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MobileViewShowGridItemInflatableBinding((ShowGridItemView) rootView);
  }
}
