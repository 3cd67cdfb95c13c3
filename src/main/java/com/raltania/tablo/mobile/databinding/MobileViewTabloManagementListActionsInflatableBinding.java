/*
 * Wraps a layout whose root is itself an ActionsView, holding no child references. inflate creates
 * the layout and bind only checks for null and casts, so child views are left to the root view's
 * own code.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.tablomanagement.ActionsView;

public final class MobileViewTabloManagementListActionsInflatableBinding implements ViewBinding {
  @NonNull
  private final ActionsView rootView;

  private MobileViewTabloManagementListActionsInflatableBinding(@NonNull ActionsView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ActionsView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewTabloManagementListActionsInflatableBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters. addView does the attaching, so attachToParent true
   * requires a non-null parent.
   */
  @NonNull
  public static MobileViewTabloManagementListActionsInflatableBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_view_tablo_management_list_actions_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails with a NullPointerException named rootView when given null. A root that is not an
   * ActionsView fails the cast with a ClassCastException.
   */
  @NonNull
  public static MobileViewTabloManagementListActionsInflatableBinding bind(
      @NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MobileViewTabloManagementListActionsInflatableBinding((ActionsView) rootView);
  }
}
