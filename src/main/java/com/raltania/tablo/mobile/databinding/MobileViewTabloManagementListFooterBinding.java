/*
 * Inflates or wraps a list-footer layout whose root is a FrameLayout and exposes its one text
 * child as the typed field footer. Both inflate overloads end in bind, which finds the child by ID
 * and stores it together with the root. If the child is missing, bind throws a
 * NullPointerException that names the resource. getRoot returns the same root that was bound.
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

public final class MobileViewTabloManagementListFooterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView footer;

  private MobileViewTabloManagementListFooterBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView footer) {
    this.rootView = rootView;
    this.footer = footer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewTabloManagementListFooterBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewTabloManagementListFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false, so the parent only supplies layout params. Attaching happens
    // through addView, and only when asked, which means attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.mobile_view_tablo_management_list_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewTabloManagementListFooterBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block sends a failed lookup to one shared error path; a successful lookup
    // returns before reaching it.
    missingId: {
      id = R.id.footer;
      AppCompatTextView footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new MobileViewTabloManagementListFooterBinding((FrameLayout) rootView, footer);
    }
    // Turns the integer ID into its full resource name so the exception message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
