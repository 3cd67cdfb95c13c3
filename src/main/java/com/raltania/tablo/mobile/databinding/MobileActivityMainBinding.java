/*
 * Holds typed references to the views of the mobile_activity_main layout. Both inflate overloads
 * inflate that layout and pass the root to bind. bind looks up the one required child,
 * controller_container, and uses the root FrameLayout itself as topDrawer, so getRoot() and
 * topDrawer return the same object.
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

public final class MobileActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ChangeHandlerFrameLayout controllerContainer;

  @NonNull
  public final FrameLayout topDrawer;

  private MobileActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull ChangeHandlerFrameLayout controllerContainer, @NonNull FrameLayout topDrawer) {
    this.rootView = rootView;
    this.controllerContainer = controllerContainer;
    this.topDrawer = topDrawer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view; the parent only supplies layout
    // params. Attaching happens below, so a caller that passes attachToParent true must also pass
    // a non-null parent.
    View root = inflater.inflate(R.layout.mobile_activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup break out with id still holding the ID being searched
    // for, and the code after the block reports it.
    missingId: {
      id = R.id.controller_container;
      ChangeHandlerFrameLayout controllerContainer = ViewBindings.findChildViewById(rootView, id);
      if (controllerContainer == null) {
        break missingId;
      }

      // findChildViewById searches only the root's children, not the root itself, so topDrawer is
      // taken by casting the root. A root of another type throws ClassCastException here.
      FrameLayout topDrawer = (FrameLayout) rootView;

      return new MobileActivityMainBinding((FrameLayout) rootView, controllerContainer, topDrawer
      );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
