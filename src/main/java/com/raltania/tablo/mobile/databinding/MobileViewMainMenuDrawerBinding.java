/*
 * Holds the LinearLayout root of R.layout.mobile_view_main_menu_drawer and the RecyclerView inside
 * it. inflate creates the layout, optionally adds it to parent, then calls bind. bind finds the
 * recycler by id and throws with its resource name when it is absent, so menuItemRecycler is never
 * null in a returned binding.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileViewMainMenuDrawerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView menuItemRecycler;

  private MobileViewMainMenuDrawerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView menuItemRecycler) {
    this.rootView = rootView;
    this.menuItemRecycler = menuItemRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewMainMenuDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewMainMenuDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_view_main_menu_drawer, parent, false);
    // parent must be non-null whenever this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewMainMenuDrawerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      id = R.id.menu_item_recycler;
      // The lookup skips the root itself, so a root carrying this id does not satisfy it.
      RecyclerView menuItemRecycler = ViewBindings.findChildViewById(rootView, id);
      if (menuItemRecycler == null) {
        break missingId;
      }

      // The cast happens only after the lookup, so a root that has the recycler but is not a
      // LinearLayout throws ClassCastException here.
      return new MobileViewMainMenuDrawerBinding((LinearLayout) rootView, menuItemRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
