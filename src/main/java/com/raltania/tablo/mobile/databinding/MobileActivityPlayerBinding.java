/*
 * Holds typed references to the views of the mobile_activity_player layout, whose root is a
 * WindowInsetsDispatchingFrameLayout. The inflate overloads inflate the layout and pass the root
 * to bind. bind requires a ChangeHandlerLayout child with ID controller_container and reuses the
 * root as topDrawer, so getRoot() and topDrawer refer to one view. If the child is absent, bind
 * throws NullPointerException instead of returning a partial binding.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.common.WindowInsetsDispatchingFrameLayout;
import com.raltania.tablo.mobile.ui.conductor.ChangeHandlerLayout;

public final class MobileActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final WindowInsetsDispatchingFrameLayout rootView;

  @NonNull
  public final ChangeHandlerLayout controllerContainer;

  @NonNull
  public final WindowInsetsDispatchingFrameLayout topDrawer;

  private MobileActivityPlayerBinding(
      @NonNull WindowInsetsDispatchingFrameLayout rootView,
      @NonNull ChangeHandlerLayout controllerContainer,
      @NonNull WindowInsetsDispatchingFrameLayout topDrawer) {
    this.rootView = rootView;
    this.controllerContainer = controllerContainer;
    this.topDrawer = topDrawer;
  }

  @Override
  @NonNull
  public WindowInsetsDispatchingFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and only added to the parent by hand when asked, so
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.mobile_activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileActivityPlayerBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block with id set to the ID that was looked up, so only
    // one error path is needed.
    missingId: {
      id = R.id.controller_container;
      ChangeHandlerLayout controllerContainer = ViewBindings.findChildViewById(rootView, id);
      if (controllerContainer == null) {
        break missingId;
      }

      // The root is not among the views findChildViewById searches, so topDrawer comes from
      // casting rootView. A root of another class throws ClassCastException.
      WindowInsetsDispatchingFrameLayout topDrawer = (WindowInsetsDispatchingFrameLayout) rootView;

      return new MobileActivityPlayerBinding((WindowInsetsDispatchingFrameLayout) rootView,
          controllerContainer, topDrawer);
    }
    // getResourceName gives the full package:id/controller_container form, so the message names
    // exactly which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
