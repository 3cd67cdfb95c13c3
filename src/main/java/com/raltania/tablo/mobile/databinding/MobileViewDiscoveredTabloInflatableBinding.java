/*
 * Wraps the root of R.layout.mobile_view_discovered_tablo_inflatable, which must be a
 * DiscoveredTabloView, and exposes it through getRoot with no child lookups. inflate builds the
 * layout, adds it to parent only when asked, and passes the root to bind.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.tablomanagement.DiscoveredTabloView;

public final class MobileViewDiscoveredTabloInflatableBinding implements ViewBinding {
  @NonNull
  private final DiscoveredTabloView rootView;

  private MobileViewDiscoveredTabloInflatableBinding(@NonNull DiscoveredTabloView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public DiscoveredTabloView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewDiscoveredTabloInflatableBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewDiscoveredTabloInflatableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_view_discovered_tablo_inflatable, parent, false);
    // Requires parent to be non-null when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewDiscoveredTabloInflatableBinding bind(@NonNull View rootView) {
    // Checked by hand because casting null would succeed and leave the binding with a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type throws ClassCastException here.
    return new MobileViewDiscoveredTabloInflatableBinding((DiscoveredTabloView) rootView);
  }
}
