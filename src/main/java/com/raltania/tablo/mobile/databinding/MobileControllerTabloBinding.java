/*
 * Binds a FrameLayout root whose only required child is a Conductor ChangeHandlerFrameLayout; bind
 * looks it up once and throws with its resource name when absent.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bluelinelabs.conductor.ChangeHandlerFrameLayout;
import com.raltania.tablo.mobile.R;

public final class MobileControllerTabloBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The found view is assigned to this type, so a view of another class under controller_container
   * fails with ClassCastException in bind.
   */
  @NonNull
  public final ChangeHandlerFrameLayout controllerContainer;

  private MobileControllerTabloBinding(@NonNull FrameLayout rootView,
      @NonNull ChangeHandlerFrameLayout controllerContainer) {
    this.rootView = rootView;
    this.controllerContainer = controllerContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerTabloBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerTabloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params, with attach false; when attachToParent is true it
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.mobile_controller_tablo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerTabloBinding bind(@NonNull View rootView) {
    // A single required child needs no labeled block; the check and throw sit inline.
    int id = R.id.controller_container;
    ChangeHandlerFrameLayout controllerContainer = ViewBindings.findChildViewById(rootView, id);
    if (controllerContainer == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The FrameLayout cast comes last, after the child has been found.
    return new MobileControllerTabloBinding((FrameLayout) rootView, controllerContainer);
  }
}
