/*
 * Implements ApplicationComponent by wiring a chain of providers once at construction and reading
 * from them whenever an object asks to be injected. The MainApplication given to the builder
 * becomes the Context, which feeds the TabloManager, which in turn feeds both view models. Each
 * provider except the one holding the application is wrapped with DoubleCheck, so it creates its
 * object on the first get and returns that same object afterwards.
 */
package com.raltania.tablo.ui.injection.components;

import android.content.Context;

import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.ui.MainApplication;
import com.raltania.tablo.ui.MainApplication_MembersInjector;
import com.raltania.tablo.ui.activity.MainActivity;
import com.raltania.tablo.ui.activity.MainActivity_MembersInjector;
import com.raltania.tablo.ui.injection.modules.ApplicationModule_ProvideApplicationContextFactory;
import com.raltania.tablo.ui.injection.modules.TabloModule_ProvideMainViewModelFactory;
import com.raltania.tablo.ui.injection.modules.TabloModule_ProvideTabloManagerFactory;
import com.raltania.tablo.ui.injection.modules.TabloModule_ProvideTabloManagerVMFactory;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  private Provider<MainApplication> mainApplicationProvider;

  private Provider<Context> provideApplicationContextProvider;

  private Provider<TabloManager> provideTabloManagerProvider;

  private Provider<MainViewModel> provideMainViewModelProvider;

  private Provider<TabloManagerViewModel> provideTabloManagerVMProvider;

  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider is built from fields assigned before it, so moving a line above
   * its dependency would hand a still-null field to the factory and its first get would fail.
   */
  private void initialize(final Builder builder) {

    this.mainApplicationProvider = InstanceFactory.create(builder.mainApplication);

    this.provideApplicationContextProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideApplicationContextFactory.create(mainApplicationProvider));

    this.provideTabloManagerProvider =
        DoubleCheck.provider(
            TabloModule_ProvideTabloManagerFactory.create(provideApplicationContextProvider));

    this.provideMainViewModelProvider =
        DoubleCheck.provider(
            TabloModule_ProvideMainViewModelFactory.create(provideTabloManagerProvider));

    this.provideTabloManagerVMProvider =
        DoubleCheck.provider(
            TabloModule_ProvideTabloManagerVMFactory.create(provideTabloManagerProvider));
  }

  @Override
  public void inject(MainApplication app) {
    injectMainApplication(app);
  }

  @Override
  public void inject(MainActivity activity) {
    injectMainActivity(activity);
  }

  /**
   * Example: the first call asks for the MainViewModel, which creates the TabloManager through its
   * cached provider; the later TabloManager request and the TabloManagerViewModel then reuse that
   * same manager, so all three share one instance.
   */
  private MainApplication injectMainApplication(MainApplication instance) {
    MainApplication_MembersInjector.injectMMainViewModel(
        instance, provideMainViewModelProvider.get());
    MainApplication_MembersInjector.injectMTabloManager(
        instance, provideTabloManagerProvider.get());
    MainApplication_MembersInjector.injectMTabloManagerViewModel(
        instance, provideTabloManagerVMProvider.get());
    return instance;
  }

  private MainActivity injectMainActivity(MainActivity instance) {
    // MainActivity only receives the view model, and it is the same cached instance
    // MainApplication gets.
    MainActivity_MembersInjector.injectMViewModel(instance, provideMainViewModelProvider.get());
    return instance;
  }

  private static final class Builder implements ApplicationComponent.Builder {
    private MainApplication mainApplication;

    @Override
    public ApplicationComponent build() {
      // build fails with IllegalStateException when mainApplication was never called;
      // mainApplication itself throws on null, so a stored value is always non-null.
      if (mainApplication == null) {
        throw new IllegalStateException(MainApplication.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    @Override
    public Builder mainApplication(MainApplication mainApplication) {
      this.mainApplication = Preconditions.checkNotNull(mainApplication);
      return this;
    }
  }
}
