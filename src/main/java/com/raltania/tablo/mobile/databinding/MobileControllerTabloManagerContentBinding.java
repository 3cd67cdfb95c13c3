/*
 * Binds a layout whose root is a SwipeRefreshLayout around a RecyclerView. bind looks up only the
 * recycler; the swipeRefreshLayout field is the root itself, so the binding exposes the same
 * object through getRoot and through that field.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileControllerTabloManagerContentBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView recycler;

  /**
   * Same object as rootView, not a separate child; bind fills both from the same root view.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private MobileControllerTabloManagerContentBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView recycler, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.recycler = recycler;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerTabloManagerContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerTabloManagerContentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; an attach request with a null parent fails at addView.
    View root = inflater.inflate(R.layout.mobile_controller_tablo_manager_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerTabloManagerContentBinding bind(@NonNull View rootView) {
    // Only recycler is searched for, because the lookup covers views under rootView and would not
    // return rootView itself.
    int id = R.id.recycler;
    RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
    if (recycler == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Cast instead of looked up, since this view is the root; a root of another type throws
    // ClassCastException here.
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView;

    return new MobileControllerTabloManagerContentBinding((SwipeRefreshLayout) rootView, recycler,
        swipeRefreshLayout);
  }
}
