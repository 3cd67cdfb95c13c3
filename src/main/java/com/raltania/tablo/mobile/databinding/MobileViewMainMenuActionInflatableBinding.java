/*
 * Binds the root of R.layout.mobile_view_main_menu_action_inflatable, cast to MenuActionView, and
 * returns it from getRoot; no child views are resolved. The one-argument inflate delegates with no
 * parent and no attach, while the three-argument form may add the root to parent before binding.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.menu.MenuActionView;

public final class MobileViewMainMenuActionInflatableBinding implements ViewBinding {
  @NonNull
  private final MenuActionView rootView;

  private MobileViewMainMenuActionInflatableBinding(@NonNull MenuActionView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MenuActionView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewMainMenuActionInflatableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewMainMenuActionInflatableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the result is the layout's root, not parent; parent only shapes
    // the layout parameters.
    View root = inflater.inflate(R.layout.mobile_view_main_menu_action_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewMainMenuActionInflatableBinding bind(@NonNull View rootView) {
    // Without this check a null would pass the cast and be stored as the root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MobileViewMainMenuActionInflatableBinding((MenuActionView) rootView);
  }
}
