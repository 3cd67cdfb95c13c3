/*
 * Holds the mobile UI's dependencies and writes them into activities and controllers. A Builder
 * collects four inputs, and build rejects any that are missing before the constructor wires the
 * providers. Both view models are kept as plain instances and given to every target that needs
 * them. The cast coordinator is wrapped in DoubleCheck, so it is created on first use and then
 * shared. Each public inject method hands off to a private helper, which sets fields through the
 * matching MembersInjector static methods.
 */
package com.raltania.tablo.mobile.ui.injection.components;

import android.app.Application;

import com.google.android.gms.cast.framework.CastContext;
import com.raltania.tablo.mobile.ui.ActivityMobile;
import com.raltania.tablo.mobile.ui.MainController;
import com.raltania.tablo.mobile.ui.MainController_MembersInjector;
import com.raltania.tablo.mobile.ui.injection.modules.MobileModule_ProvideCastContext$mobile_normalReleaseFactory;
import com.raltania.tablo.mobile.ui.menu.MainMenuController;
import com.raltania.tablo.mobile.ui.menu.MainMenuController_MembersInjector;
import com.raltania.tablo.mobile.ui.onboarding.OnboardingController;
import com.raltania.tablo.mobile.ui.onboarding.OnboardingController_MembersInjector;
import com.raltania.tablo.mobile.ui.onboarding.notfound.TabloNotFoundHelpController;
import com.raltania.tablo.mobile.ui.onboarding.notfound.TabloNotFoundHelpController_MembersInjector;
import com.raltania.tablo.mobile.ui.onboarding.welcome.WelcomeController;
import com.raltania.tablo.mobile.ui.player.PlayerActivity;
import com.raltania.tablo.mobile.ui.player.PlayerActivity_MembersInjector;
import com.raltania.tablo.mobile.ui.player.playback.PlaybackController;
import com.raltania.tablo.mobile.ui.player.playback.PlaybackController_MembersInjector;
import com.raltania.tablo.mobile.ui.tablo.TabloController;
import com.raltania.tablo.mobile.ui.tablo.TabloController_MembersInjector;
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerContentController;
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerContentController_MembersInjector;
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerController;
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerController_MembersInjector;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.ui.player.cast.CastCoordinator;
import com.raltania.tablo.ui.player.cast.CastCoordinator_Factory;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerMobileComponent implements MobileComponent {
  /**
   * DoubleCheck memoizes the coordinator, so PlayerActivity, PlaybackController and
   * MainMenuController all get the same CastCoordinator for the component's lifetime.
   */
  private Provider<CastCoordinator> castCoordinatorProvider;

  private Provider<Application> applicationProvider;

  /**
   * Built with applicationProvider as its input and passed to CastCoordinator_Factory; it is kept
   * as a field but read only during wiring.
   */
  private Provider<CastContext> provideCastContext$mobile_normalReleaseProvider;

  /**
   * Set once in initialize from the builder and passed unchanged to every target needing a
   * MainViewModel.
   */
  private MainViewModel mainViewModel;

  private TabloManagerViewModel tabloManagerViewModel;

  private DaggerMobileComponent(Builder builder) {
    initialize(builder);
  }

  public static MobileComponent.Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.mainViewModel = builder.mainViewModel;
    this.castCoordinatorProvider = DoubleCheck.provider(
        CastCoordinator_Factory.create(
            provideCastContext$mobile_normalReleaseProvider = MobileModule_ProvideCastContext$mobile_normalReleaseFactory.create(
                applicationProvider = InstanceFactory.create(builder.application))));
    this.tabloManagerViewModel = builder.tabloManagerViewModel;
  }

  @Override
  public void inject(ActivityMobile activity) {}

  @Override
  public void inject(PlayerActivity playerActivity) {
    injectPlayerActivity(playerActivity);
  }

  @Override
  public void inject(PlaybackController controller) {
    injectPlaybackController(controller);
  }

  @Override
  public void inject(MainController controller) {
    injectMainController(controller);
  }

  @Override
  public void inject(TabloManagerController controller) {
    injectTabloManagerController(controller);
  }

  @Override
  public void inject(TabloManagerContentController controller) {
    injectTabloManagerContentController(controller);
  }

  @Override
  public void inject(WelcomeController controller) {}

  @Override
  public void inject(OnboardingController controller) {
    injectOnboardingController(controller);
  }

  @Override
  public void inject(TabloNotFoundHelpController controller) {
    injectTabloNotFoundHelpController(controller);
  }

  @Override
  public void inject(TabloController controller) {
    injectTabloController(controller);
  }

  @Override
  public void inject(MainMenuController controller) {
    injectMainMenuController(controller);
  }

  /**
   * Each helper returns its argument after setting fields, although the public inject methods
   * ignore the return value.
   */
  private PlayerActivity injectPlayerActivity(PlayerActivity instance) {
    PlayerActivity_MembersInjector.injectMainVM(instance, mainViewModel);
    // The first get on castCoordinatorProvider, from whichever helper runs first, creates the
    // shared coordinator; later calls reuse it.
    PlayerActivity_MembersInjector.injectCastCoordinator(instance, castCoordinatorProvider.get());
    return instance;
  }

  private PlaybackController injectPlaybackController(PlaybackController instance) {
    PlaybackController_MembersInjector.injectCastCoordinator(instance, castCoordinatorProvider.get());
    return instance;
  }

  private MainController injectMainController(MainController instance) {
    MainController_MembersInjector.injectMainVM(instance, mainViewModel);
    return instance;
  }

  private TabloManagerController injectTabloManagerController(TabloManagerController instance) {
    TabloManagerController_MembersInjector.injectMainVM(instance, mainViewModel);
    // Both TabloManager controllers receive the same two view-model instances, so state held in
    // them is shared with the other injected controllers.
    TabloManagerController_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  private TabloManagerContentController injectTabloManagerContentController(
      TabloManagerContentController instance) {
    TabloManagerContentController_MembersInjector.injectMainVM(instance, mainViewModel);
    TabloManagerContentController_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  private OnboardingController injectOnboardingController(OnboardingController instance) {
    OnboardingController_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  private TabloNotFoundHelpController injectTabloNotFoundHelpController(
      TabloNotFoundHelpController instance) {
    TabloNotFoundHelpController_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  private TabloController injectTabloController(TabloController instance) {
    TabloController_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  private MainMenuController injectMainMenuController(MainMenuController instance) {
    MainMenuController_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    // Receives the same memoized coordinator as the player classes.
    MainMenuController_MembersInjector.injectCastCoordinator(instance, castCoordinatorProvider.get());
    return instance;
  }

  /**
   * Each setter rejects null at once via checkNotNull and returns this for chaining. build then
   * checks that all four values were set, so a component is never built with any of them missing.
   */
  private static final class Builder implements MobileComponent.Builder {
    private Application application;

    private TabloManager tabloManager;

    private TabloManagerViewModel tabloManagerViewModel;

    private MainViewModel mainViewModel;

    @Override
    public MobileComponent build() {
      // The checks run in this order, so the message names the first missing input. For example,
      // if only application is set, the error names TabloManager.
      if (tabloManager == null) {
        throw new IllegalStateException(TabloManager.class.getCanonicalName() + " must be set");
      }
      if (tabloManagerViewModel == null) {
        throw new IllegalStateException(TabloManagerViewModel.class.getCanonicalName() + " must be set");
      }
      if (mainViewModel == null) {
        throw new IllegalStateException(MainViewModel.class.getCanonicalName() + " must be set");
      }
      if (application == null) {
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerMobileComponent(this);
    }

    @Override
    public Builder tabloManager(TabloManager tabloManager) {
      // checkNotNull throws immediately on null, so build's checks catch only setters that were
      // never called.
      this.tabloManager = Preconditions.checkNotNull(tabloManager);
      return this;
    }

    @Override
    public Builder tabloManagerViewModel(TabloManagerViewModel tabloManagerViewModel) {
      this.tabloManagerViewModel = Preconditions.checkNotNull(tabloManagerViewModel);
      return this;
    }

    @Override
    public Builder mainViewModel(MainViewModel mainViewModel) {
      this.mainViewModel = Preconditions.checkNotNull(mainViewModel);
      return this;
    }

    @Override
    public Builder application(Application application) {
      this.application = Preconditions.checkNotNull(application);
      return this;
    }
  }
}
