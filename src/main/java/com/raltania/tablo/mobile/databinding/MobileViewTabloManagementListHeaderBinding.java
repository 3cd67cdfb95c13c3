/*
 * Inflates or wraps a list-header layout with a FrameLayout root and exposes its text child as the
 * field header. Both inflate paths pass through bind, which resolves the child by ID and either
 * builds the binding or throws NullPointerException naming the missing ID. The root passed to bind
 * is kept and returned by getRoot.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileViewTabloManagementListHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView header;

  private MobileViewTabloManagementListHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView header) {
    this.rootView = rootView;
    this.header = header;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewTabloManagementListHeaderBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewTabloManagementListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation; the parent only shapes layout params, and the
    // explicit addView attaches it when requested.
    View root = inflater.inflate(R.layout.mobile_view_tablo_management_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewTabloManagementListHeaderBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out to the shared error code below; success returns from inside the
    // block.
    missingId: {
      id = R.id.header;
      AppCompatTextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // Requires the layout root to be a FrameLayout; otherwise the cast fails with
      // ClassCastException.
      return new MobileViewTabloManagementListHeaderBinding((FrameLayout) rootView, header);
    }
    // The resource name, not the raw integer, goes into the message to make a layout mismatch easy
    // to trace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
