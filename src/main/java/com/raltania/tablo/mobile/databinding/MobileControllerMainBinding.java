/*
 * Binds the mobile_controller_main layout, whose only bound view is its FrameLayout root. bind
 * casts the root once and exposes it as both getRoot() and controllerContainer, which are the same
 * view object.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;

public final class MobileControllerMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout controllerContainer;

  private MobileControllerMainBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout controllerContainer) {
    this.rootView = rootView;
    this.controllerContainer = controllerContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; the parent only supplies layout params. addView below requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.mobile_controller_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerMainBinding bind(@NonNull View rootView) {
    // With no child lookups to touch rootView, this check is the only thing that rejects a null
    // root before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same object becomes the container, so anything added to controllerContainer is added to
    // the root. A root that is not a FrameLayout throws ClassCastException here.
    FrameLayout controllerContainer = (FrameLayout) rootView;

    return new MobileControllerMainBinding((FrameLayout) rootView, controllerContainer);
  }
}
