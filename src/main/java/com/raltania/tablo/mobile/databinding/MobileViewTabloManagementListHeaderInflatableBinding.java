/*
 * Binds a layout whose root view is a HeaderView, so the binding holds only that root and exposes
 * no child fields. inflate creates the view and optionally adds it to a parent; bind rejects null
 * and casts the given view to HeaderView.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.tablomanagement.HeaderView;

public final class MobileViewTabloManagementListHeaderInflatableBinding implements ViewBinding {
  @NonNull
  private final HeaderView rootView;

  private MobileViewTabloManagementListHeaderInflatableBinding(@NonNull HeaderView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public HeaderView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewTabloManagementListHeaderInflatableBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewTabloManagementListHeaderInflatableBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null only when attachToParent is false, because addView is called on it
    // otherwise.
    View root = inflater.inflate(R.layout.mobile_view_tablo_management_list_header_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewTabloManagementListHeaderInflatableBinding bind(@NonNull View rootView) {
    // Guards against a null root, which the cast below would otherwise accept without error.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Passing a view that is not a HeaderView throws ClassCastException.
    return new MobileViewTabloManagementListHeaderInflatableBinding((HeaderView) rootView);
  }
}
