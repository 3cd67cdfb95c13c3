/*
 * Wraps the root of R.layout.mobile_view_main_menu_header_inflatable as a MenuHeaderView, with
 * getRoot as the only accessor and no child views bound. inflate adds the root to parent only when
 * attachToParent is true, then defers to bind.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.menu.MenuHeaderView;

public final class MobileViewMainMenuHeaderInflatableBinding implements ViewBinding {
  @NonNull
  private final MenuHeaderView rootView;

  private MobileViewMainMenuHeaderInflatableBinding(@NonNull MenuHeaderView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MenuHeaderView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewMainMenuHeaderInflatableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewMainMenuHeaderInflatableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching returns the inflated root itself, with layout parameters
    // built for parent.
    View root = inflater.inflate(R.layout.mobile_view_main_menu_header_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewMainMenuHeaderInflatableBinding bind(@NonNull View rootView) {
    // Guards against null explicitly, since the cast below would let null through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is any other view type.
    return new MobileViewMainMenuHeaderInflatableBinding((MenuHeaderView) rootView);
  }
}
