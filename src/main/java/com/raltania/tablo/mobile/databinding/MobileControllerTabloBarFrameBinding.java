/*
 * Binds the bar frame layout: a LinearLayout root with a Toolbar, a logo ImageView and a Conductor
 * ChangeHandlerFrameLayout container. inflate builds the tree and calls bind, which finds the
 * three children in order, throws naming the first that is absent, and otherwise builds the
 * binding.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bluelinelabs.conductor.ChangeHandlerFrameLayout;
import com.raltania.tablo.mobile.R;

public final class MobileControllerTabloBarFrameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as Conductor's ChangeHandlerFrameLayout, so the view under controller_container must be
   * of that class or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ChangeHandlerFrameLayout controllerContainer;

  @NonNull
  public final ImageView tabloLogo;

  @NonNull
  public final Toolbar toolbar;

  private MobileControllerTabloBarFrameBinding(@NonNull LinearLayout rootView,
      @NonNull ChangeHandlerFrameLayout controllerContainer, @NonNull ImageView tabloLogo,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.controllerContainer = controllerContainer;
    this.tabloLogo = tabloLogo;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerTabloBarFrameBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerTabloBarFrameBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so parent only supplies layout params; the attach follows and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.mobile_controller_tablo_bar_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerTabloBarFrameBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Order is controller_container, tablo_logo, toolbar; a layout lacking only toolbar passes the
    // first two checks and then throws with toolbar's name.
    missingId: {
      id = R.id.controller_container;
      ChangeHandlerFrameLayout controllerContainer = ViewBindings.findChildViewById(rootView, id);
      if (controllerContainer == null) {
        break missingId;
      }

      id = R.id.tablo_logo;
      ImageView tabloLogo = ViewBindings.findChildViewById(rootView, id);
      if (tabloLogo == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new MobileControllerTabloBarFrameBinding((LinearLayout) rootView, controllerContainer,
          tabloLogo, toolbar);
    }
    // getResourceName resolves id through the root's resources, giving the full name used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
