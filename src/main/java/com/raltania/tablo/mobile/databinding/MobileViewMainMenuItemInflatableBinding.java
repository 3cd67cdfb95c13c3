/*
 * Casts the root of R.layout.mobile_view_main_menu_item_inflatable to MenuItemView and keeps it as
 * the binding's root, binding no children. The single-argument inflate passes a null parent and
 * false, so the root gets no parent layout parameters and is not attached.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.menu.MenuItemView;

public final class MobileViewMainMenuItemInflatableBinding implements ViewBinding {
  @NonNull
  private final MenuItemView rootView;

  private MobileViewMainMenuItemInflatableBinding(@NonNull MenuItemView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MenuItemView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewMainMenuItemInflatableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewMainMenuItemInflatableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attach false here means bind receives the layout's root rather than parent.
    View root = inflater.inflate(R.layout.mobile_view_main_menu_item_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewMainMenuItemInflatableBinding bind(@NonNull View rootView) {
    // A null root would otherwise survive the cast and be stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MobileViewMainMenuItemInflatableBinding((MenuItemView) rootView);
  }
}
