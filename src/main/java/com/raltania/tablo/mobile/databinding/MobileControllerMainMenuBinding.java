/*
 * Binds the mobile_controller_main_menu layout, whose root is a DrawerLayout. The inflate
 * overloads inflate the layout and pass the root to bind. bind looks up six children: a
 * ChangeHandlerFrameLayout container, a MainMenuDrawer, a MediaRouteButton, two image views and a
 * Toolbar. The root itself serves as drawerLayout, so getRoot() and drawerLayout return the same
 * view. Lookups stop at the first missing child and throw NullPointerException naming it, so a
 * returned binding has every field set.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bluelinelabs.conductor.ChangeHandlerFrameLayout;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.menu.MainMenuDrawer;

public final class MobileControllerMainMenuBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ChangeHandlerFrameLayout controllerContainer;

  @NonNull
  public final MainMenuDrawer drawer;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @NonNull
  public final AppCompatImageView menuButton;

  @NonNull
  public final AppCompatImageView tabloLogo;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor is private, so instances exist only after bind has found all six children.
   */
  private MobileControllerMainMenuBinding(@NonNull DrawerLayout rootView,
      @NonNull ChangeHandlerFrameLayout controllerContainer, @NonNull MainMenuDrawer drawer,
      @NonNull DrawerLayout drawerLayout, @NonNull MediaRouteButton mediaRouteButton,
      @NonNull AppCompatImageView menuButton, @NonNull AppCompatImageView tabloLogo,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.controllerContainer = controllerContainer;
    this.drawer = drawer;
    this.drawerLayout = drawerLayout;
    this.mediaRouteButton = mediaRouteButton;
    this.menuButton = menuButton;
    this.tabloLogo = tabloLogo;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view; the parent only supplies layout params. When
    // attachToParent is true the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.mobile_controller_main_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerMainMenuBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks to the error path below with id left at the ID it was searching
    // for.
    missingId: {
      id = R.id.controller_container;
      ChangeHandlerFrameLayout controllerContainer = ViewBindings.findChildViewById(rootView, id);
      if (controllerContainer == null) {
        break missingId;
      }

      id = R.id.drawer;
      MainMenuDrawer drawer = ViewBindings.findChildViewById(rootView, id);
      if (drawer == null) {
        break missingId;
      }

      // Placed between lookups to follow field order. A root that is not a DrawerLayout throws
      // ClassCastException here, before media_route_button and the later views are checked. The
      // root is cast because findChildViewById does not search the root itself.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.media_route_button;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.menu_button;
      AppCompatImageView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.tablo_logo;
      AppCompatImageView tabloLogo = ViewBindings.findChildViewById(rootView, id);
      if (tabloLogo == null) {
        break missingId;
      }

      // toolbar is looked up last. A layout missing only the toolbar passes the five earlier
      // checks and is then reported as missing toolbar.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new MobileControllerMainMenuBinding((DrawerLayout) rootView, controllerContainer,
          drawer, drawerLayout, mediaRouteButton, menuButton, tabloLogo, toolbar);
    }
    // getResourceName turns the failed id into its package:id/entry form. For example, a missing
    // menu_button gives a message ending in id/menu_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
