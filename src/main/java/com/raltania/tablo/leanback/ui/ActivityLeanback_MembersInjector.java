/*
 * Fills the @Inject fields of ActivityLeanback from six providers when the activity is injected in
 * onCreate. injectMembers first sets the view model field inherited from MainActivity through that
 * class's injector, then sets the five fields declared on ActivityLeanback. It calls get on each
 * provider once per injection.
 */
package com.raltania.tablo.leanback.ui;

import com.raltania.tablo.leanback.ui.common.keycombo.KeyComboDetector;
import com.raltania.tablo.leanback.ui.navigation.BackstackHolder;
import com.raltania.tablo.model.accountlink.AccountManager;
import com.raltania.tablo.ui.activity.MainActivity_MembersInjector;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.support.SupportServer;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ActivityLeanback_MembersInjector implements MembersInjector<ActivityLeanback> {
  // Feeds the mViewModel field declared in MainActivity, not a field of ActivityLeanback itself.
  private final Provider<MainViewModel> mViewModelProvider;

  private final Provider<BackstackHolder> mBackstackHolderProvider;

  private final Provider<TabloManagerViewModel> mTabloManagerVMProvider;

  private final Provider<AccountManager> mAccountManagerProvider;

  private final Provider<KeyComboDetector> mKeyComboDetectorProvider;

  private final Provider<SupportServer> mSupportServerProvider;

  public ActivityLeanback_MembersInjector(Provider<MainViewModel> mViewModelProvider,
      Provider<BackstackHolder> mBackstackHolderProvider,
      Provider<TabloManagerViewModel> mTabloManagerVMProvider,
      Provider<AccountManager> mAccountManagerProvider,
      Provider<KeyComboDetector> mKeyComboDetectorProvider,
      Provider<SupportServer> mSupportServerProvider) {
    this.mViewModelProvider = mViewModelProvider;
    this.mBackstackHolderProvider = mBackstackHolderProvider;
    this.mTabloManagerVMProvider = mTabloManagerVMProvider;
    this.mAccountManagerProvider = mAccountManagerProvider;
    this.mKeyComboDetectorProvider = mKeyComboDetectorProvider;
    this.mSupportServerProvider = mSupportServerProvider;
  }

  // Same as the constructor; the provider arguments must keep the constructor's order.
  public static MembersInjector<ActivityLeanback> create(
      Provider<MainViewModel> mViewModelProvider,
      Provider<BackstackHolder> mBackstackHolderProvider,
      Provider<TabloManagerViewModel> mTabloManagerVMProvider,
      Provider<AccountManager> mAccountManagerProvider,
      Provider<KeyComboDetector> mKeyComboDetectorProvider,
      Provider<SupportServer> mSupportServerProvider) {
    return new ActivityLeanback_MembersInjector(mViewModelProvider, mBackstackHolderProvider, mTabloManagerVMProvider, mAccountManagerProvider, mKeyComboDetectorProvider, mSupportServerProvider);
  }

  @Override
  public void injectMembers(ActivityLeanback instance) {
    // Each get happens per injected activity, so whether instances are shared depends on how each
    // provider is bound.
    MainActivity_MembersInjector.injectMViewModel(instance, mViewModelProvider.get());
    injectMBackstackHolder(instance, mBackstackHolderProvider.get());
    injectMTabloManagerVM(instance, mTabloManagerVMProvider.get());
    injectMAccountManager(instance, mAccountManagerProvider.get());
    injectMKeyComboDetector(instance, mKeyComboDetectorProvider.get());
    injectMSupportServer(instance, mSupportServerProvider.get());
  }

  // Each static setter assigns one package-private field directly, which is why those fields are
  // not private and why this class shares the activity's package.
  public static void injectMBackstackHolder(ActivityLeanback instance,
      BackstackHolder mBackstackHolder) {
    instance.mBackstackHolder = mBackstackHolder;
  }

  public static void injectMTabloManagerVM(ActivityLeanback instance,
      TabloManagerViewModel mTabloManagerVM) {
    instance.mTabloManagerVM = mTabloManagerVM;
  }

  public static void injectMAccountManager(ActivityLeanback instance,
      AccountManager mAccountManager) {
    instance.mAccountManager = mAccountManager;
  }

  public static void injectMKeyComboDetector(ActivityLeanback instance,
      KeyComboDetector mKeyComboDetector) {
    instance.mKeyComboDetector = mKeyComboDetector;
  }

  public static void injectMSupportServer(ActivityLeanback instance,
      SupportServer mSupportServer) {
    instance.mSupportServer = mSupportServer;
  }
}
