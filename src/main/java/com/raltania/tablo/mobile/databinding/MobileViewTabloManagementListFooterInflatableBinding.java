/*
 * Binds a layout whose root is itself a FooterView, so no child views are looked up and getRoot
 * returns that custom view. inflate builds the view from the layout and adds it to the parent only
 * when asked; bind does no more than check for null and cast.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.tablomanagement.FooterView;

public final class MobileViewTabloManagementListFooterInflatableBinding implements ViewBinding {
  @NonNull
  private final FooterView rootView;

  private MobileViewTabloManagementListFooterInflatableBinding(@NonNull FooterView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FooterView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewTabloManagementListFooterInflatableBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewTabloManagementListFooterInflatableBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, parent may be null; when true, addView needs a non-null parent.
    View root = inflater.inflate(R.layout.mobile_view_tablo_management_list_footer_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewTabloManagementListFooterInflatableBinding bind(@NonNull View rootView) {
    // Without this check, a null would pass the cast silently and be stored as the root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than FooterView throws ClassCastException.
    return new MobileViewTabloManagementListFooterInflatableBinding((FooterView) rootView);
  }
}
