/*
 * Wires dependencies into the leanback TV activities, fragments and settings views by setting
 * fields on instances handed to it. A Builder collects five caller-supplied objects and refuses
 * nulls. It constructs the component only once all five are set. The constructor then copies them
 * into fields and creates a lazily built, cached BackstackHolder provider. Each public inject
 * overload forwards to a private helper, which calls static MembersInjector methods with either a
 * stored object as is or a value computed per call by getAccountManager or getBackstack. Two
 * overloads set nothing. Screens injected by one component share its view models and its single
 * BackstackHolder.
 */
package com.raltania.tablo.leanback.ui.injection.components;

import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.raltania.tablo.leanback.ui.ActivityLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.accountlink.AccountLinkContentFragment;
import com.raltania.tablo.leanback.ui.accountlink.AccountLinkContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.accountlink.AccountLinkFragment;
import com.raltania.tablo.leanback.ui.accountlink.AccountLinkFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.channelscan.ChannelScanContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.channelscan.ChannelScanContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.channelscan.ChannelScanFragmentLeanback;
import com.raltania.tablo.leanback.ui.channelscan.ChannelScanFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.common.keycombo.KeyComboDetector;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.common.options.airing.select.AiringOptionSelectContentFragment;
import com.raltania.tablo.leanback.ui.common.options.airing.select.AiringOptionSelectContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.common.options.airing.select.AiringOptionSelectFragment;
import com.raltania.tablo.leanback.ui.common.options.airing.select.AiringOptionSelectFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.common.options.show.select.ShowOptionSelectContentFragment;
import com.raltania.tablo.leanback.ui.common.options.show.select.ShowOptionSelectContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.common.options.show.select.ShowOptionSelectFragment;
import com.raltania.tablo.leanback.ui.common.options.show.select.ShowOptionSelectFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.common.readmore.ReadMoreFragment;
import com.raltania.tablo.leanback.ui.common.readmore.ReadMoreFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.comingsoon.ComingSoonAiringsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.guide.comingsoon.ComingSoonAiringsContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.conflicts.ConflictResolverContentFragment;
import com.raltania.tablo.leanback.ui.guide.conflicts.ConflictResolverContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.conflicts.ConflictResolverFragment;
import com.raltania.tablo.leanback.ui.guide.conflicts.ConflictResolverFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.manualprogram.editor.ManualProgramEditorContentFragment;
import com.raltania.tablo.leanback.ui.guide.manualprogram.editor.ManualProgramEditorContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsContentFragment;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails.GuideAiringDetailsReadyView;
import com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails.GuideAiringDetailsReadyView_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.guide.subscription.SubscriptionRequiredFragment;
import com.raltania.tablo.leanback.ui.guide.subscription.SubscriptionRequiredFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.injection.modules.LeanbackModule_ProvideAccountManagerFactory;
import com.raltania.tablo.leanback.ui.injection.modules.LeanbackModule_ProvideBackstackFactory;
import com.raltania.tablo.leanback.ui.livetv.LiveTVScheduleFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.LiveTVScheduleFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.livetv.kotlin.LiveTVContentFragment;
import com.raltania.tablo.leanback.ui.livetv.kotlin.LiveTVContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.location.EditLocationContentFragment;
import com.raltania.tablo.leanback.ui.location.EditLocationContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.location.EditLocationFragment;
import com.raltania.tablo.leanback.ui.location.EditLocationFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.navigation.BackstackHolder;
import com.raltania.tablo.leanback.ui.navigation.BackstackHolder_Factory;
import com.raltania.tablo.leanback.ui.paywall.PaywallContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.paywall.PaywallContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.player.BasicPlaybackFragment;
import com.raltania.tablo.leanback.ui.player.BasicPlaybackFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.leanback.ui.player.PlayerActivity_MembersInjector;
import com.raltania.tablo.leanback.ui.recordings.recent.RecentRecordedAiringsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.recordings.recent.RecentRecordedAiringsContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.recordings.showdetails.RecordedShowDetailsContentFragment;
import com.raltania.tablo.leanback.ui.recordings.showdetails.RecordedShowDetailsContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.recordings.showdetails.RecordedShowDetailsFragment;
import com.raltania.tablo.leanback.ui.recordings.showdetails.RecordedShowDetailsFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.recordings.shows.RecordedShowsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.recordings.shows.RecordedShowsContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.editname.EditTabloNameContentFragment;
import com.raltania.tablo.leanback.ui.settings.editname.EditTabloNameContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.editname.EditTabloNameFragment;
import com.raltania.tablo.leanback.ui.settings.editname.EditTabloNameFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.locast.ConfigureLocastFragment;
import com.raltania.tablo.leanback.ui.settings.locast.ConfigureLocastFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.locast.login.LocastLoginSuccessFragment;
import com.raltania.tablo.leanback.ui.settings.locast.login.LocastLoginSuccessFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.locast.status.LocastStatusFragment;
import com.raltania.tablo.leanback.ui.settings.locast.status.LocastStatusFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.sectionlist.AboutClientSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.AboutSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.AboutSectionView_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.sectionlist.AccountSubscriptionSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.AccountSubscriptionSectionView_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.sectionlist.GeneralSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.GeneralSectionView_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.sectionlist.GuideSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.GuideSectionView_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.sectionlist.StorageSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.StorageSectionView_MembersInjector;
import com.raltania.tablo.leanback.ui.settings.sectionlist.SubscriptionSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.SubscriptionSectionView_MembersInjector;
import com.raltania.tablo.leanback.ui.setup.steps.hdmiunsupported.HDMISetupNotSupportedFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageStateFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageStateFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateAvailableContentFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateAvailableContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateAvailableFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateAvailableFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateRequiredContentFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateRequiredContentFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateRequiredFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateRequiredFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.subscription.ManageSubscriptionFragment;
import com.raltania.tablo.leanback.ui.subscription.ManageSubscriptionFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.tablo.NoSubscriptionHDMIBarrierFragment;
import com.raltania.tablo.leanback.ui.tablo.NoSubscriptionHDMIBarrierFragment_MembersInjector;
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerContentFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerFragmentLeanback_MembersInjector;
import com.raltania.tablo.leanback.ui.updaterequired.UpdateRequiredFragmentLeanback;
import com.raltania.tablo.leanback.ui.updaterequired.UpdateRequiredFragmentLeanback_MembersInjector;
import com.raltania.tablo.model.accountlink.AccountManager;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.ui.activity.MainActivity_MembersInjector;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.support.SupportServer;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.zhuinden.simplestack.Backstack;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Implements LeanbackComponent, and instances exist only through builder(). The fields below are
 * written once in initialize and afterwards only read, so every injection made by one component
 * hands out the same shared objects.
 */
@SuppressWarnings("unchecked")
public final class DaggerLeanbackComponent implements LeanbackComponent {
  /**
   * DoubleCheck makes the first get() create the BackstackHolder and every later get() return that
   * same instance. ActivityLeanback receives the holder directly and getBackstack reads from it,
   * which is how the activity and the screens it hosts reach one shared holder.
   */
  private Provider<BackstackHolder> backstackHolderProvider;

  /**
   * Supplied by the builder. It is set on ActivityLeanback through MainActivity_MembersInjector
   * and on PlayerActivity, and on no other target in this component.
   */
  private MainViewModel mainViewModel;

  /**
   * The most widely shared stored dependency. The same instance goes to the Tablo manager, account
   * link, paywall, playback, update-required, Tablo, about and HDMI barrier screens, so any state
   * held in it is seen by all of them.
   */
  private TabloManagerViewModel tabloManagerViewModel;

  /**
   * Never injected directly anywhere below; it is only the input from which getAccountManager
   * derives an AccountManager.
   */
  private TabloManager tabloManager;

  /**
   * Only ActivityLeanback receives this detector; no other helper reads the field.
   */
  private KeyComboDetector keyComboDetector;

  /**
   * Only ActivityLeanback receives this object; no other injection helper reads it.
   */
  private SupportServer supportServer;

  /**
   * Private, so the only way here is Builder.build, which has already rejected every unset value.
   * That is why initialize copies the fields without null checks of its own.
   */
  private DaggerLeanbackComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Each call returns a new, empty Builder. Components built from separate builders share nothing
   * unless the caller passes them the same objects, and each component gets its own
   * BackstackHolder.
   */
  public static LeanbackComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Calls the module's provide method with the stored TabloManager on every call, with no caching
   * at this level, so each injection receives whatever that method returns at that moment. A null
   * result makes checkNotNull throw a NullPointerException carrying the message below, so null is
   * never stored into ActivityLeanback.
   */
  private AccountManager getAccountManager() {
    return Preconditions.checkNotNull(
        LeanbackModule_ProvideAccountManagerFactory.proxyProvideAccountManager(tabloManager),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Resolves the Backstack once per injection. It fetches the single cached BackstackHolder and
   * asks the module to produce a Backstack from it. Because the holder is shared, screens injected
   * at different times all read from the same holder. If the module returns null, checkNotNull
   * throws a NullPointerException and that injection fails instead of leaving the field null.
   */
  private Backstack getBackstack() {
    return Preconditions.checkNotNull(
        LeanbackModule_ProvideBackstackFactory.proxyProvideBackstack(backstackHolderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Copies the builder's values into this component's own fields. Later setter calls on the same
   * builder therefore replace only the builder's references and do not change an already built
   * component. None of the assignments depends on another, so their order is free.
   */
  private void initialize(final Builder builder) {

    this.tabloManagerViewModel = builder.tabloManagerViewModel;
    this.mainViewModel = builder.mainViewModel;
    // DoubleCheck.provider defers creating the BackstackHolder until the first get() and then
    // caches it. An unwrapped factory would be asked again on each get(), and ActivityLeanback and
    // the screens could then see different holders.
    this.backstackHolderProvider =
        DoubleCheck.provider(BackstackHolder_Factory.create());
    this.tabloManager = builder.tabloManager;
    this.keyComboDetector = builder.keyComboDetector;
    this.supportServer = builder.supportServer;
  }

  /**
   * Like every public overload below except two, this forwards to a private helper and discards
   * the instance the helper returns.
   */
  @Override
  public void inject(TabloManagerFragmentLeanback fragment) {
    injectTabloManagerFragmentLeanback(fragment);
  }

  @Override
  public void inject(TabloManagerContentFragmentLeanback fragment) {
    injectTabloManagerContentFragmentLeanback(fragment);
  }

  @Override
  public void inject(AccountLinkFragment fragment) {
    injectAccountLinkFragment(fragment);
  }

  @Override
  public void inject(AccountLinkContentFragment fragment) {
    injectAccountLinkContentFragment(fragment);
  }

  @Override
  public void inject(PaywallContentFragmentLeanback fragment) {
    injectPaywallContentFragmentLeanback(fragment);
  }

  /**
   * The activity receives six values, more than any other target; see injectActivityLeanback for
   * their order and failure behaviour.
   */
  @Override
  public void inject(ActivityLeanback activity) {
    injectActivityLeanback(activity);
  }

  /**
   * PlayerActivity is wired only to MainViewModel, not to the TabloManagerViewModel that most
   * other screens receive.
   */
  @Override
  public void inject(PlayerActivity activity) {
    injectPlayerActivity(activity);
  }

  /**
   * Screens such as this menu receive only the Backstack. Injecting one therefore requires the
   * shared holder to yield a non-null Backstack at that moment, or getBackstack throws.
   */
  @Override
  public void inject(MenuFragmentLeanback fragment) {
    injectMenuFragmentLeanback(fragment);
  }

  @Override
  public void inject(BasicPlaybackFragment fragment) {
    injectBasicPlaybackFragment(fragment);
  }

  @Override
  public void inject(ShowOptionSelectFragment fragment) {
    injectShowOptionSelectFragment(fragment);
  }

  @Override
  public void inject(ManageSubscriptionFragment fragment) {
    injectManageSubscriptionFragment(fragment);
  }

  @Override
  public void inject(ReadMoreFragment fragment) {
    injectReadMoreFragment(fragment);
  }

  @Override
  public void inject(UpdateRequiredFragmentLeanback fragment) {
    injectUpdateRequiredFragmentLeanback(fragment);
  }

  /**
   * TabloFragmentLeanback is one of exactly two targets that receive both the
   * TabloManagerViewModel and a Backstack; the other is AboutSectionView.
   */
  @Override
  public void inject(TabloFragmentLeanback fragment) {
    injectTabloFragmentLeanback(fragment);
  }

  @Override
  public void inject(LiveTVScheduleFragmentLeanback fragment) {
    injectLiveTVScheduleFragmentLeanback(fragment);
  }

  @Override
  public void inject(LiveTVAiringDetailsContentFragmentLeanback fragment) {
    injectLiveTVAiringDetailsContentFragmentLeanback(fragment);
  }

  @Override
  public void inject(RecordedShowsContentFragmentLeanback fragment) {
    injectRecordedShowsContentFragmentLeanback(fragment);
  }

  @Override
  public void inject(RecentRecordedAiringsContentFragmentLeanback fragment) {
    injectRecentRecordedAiringsContentFragmentLeanback(fragment);
  }

  @Override
  public void inject(GuideShowsContentFragmentLeanback fragment) {
    injectGuideShowsContentFragmentLeanback(fragment);
  }

  @Override
  public void inject(ManualProgramEditorContentFragment fragment) {
    injectManualProgramEditorContentFragment(fragment);
  }

  @Override
  public void inject(ComingSoonAiringsContentFragmentLeanback fragment) {
    injectComingSoonAiringsContentFragmentLeanback(fragment);
  }

  @Override
  public void inject(GuideShowDetailsFragment fragment) {
    injectGuideShowDetailsFragment(fragment);
  }

  @Override
  public void inject(RecordedShowDetailsFragment fragment) {
    injectRecordedShowDetailsFragment(fragment);
  }

  @Override
  public void inject(RecordedShowDetailsContentFragment fragment) {
    injectRecordedShowDetailsContentFragment(fragment);
  }

  @Override
  public void inject(ShowOptionsFragmentLeanback fragment) {
    injectShowOptionsFragmentLeanback(fragment);
  }

  @Override
  public void inject(GuideShowDetailsContentFragment fragment) {
    injectGuideShowDetailsContentFragment(fragment);
  }

  @Override
  public void inject(ShowOptionsContentFragmentLeanback fragment) {
    injectShowOptionsContentFragmentLeanback(fragment);
  }

  @Override
  public void inject(ShowOptionSelectContentFragment fragment) {
    injectShowOptionSelectContentFragment(fragment);
  }

  @Override
  public void inject(AiringOptionsFragmentLeanback fragment) {
    injectAiringOptionsFragmentLeanback(fragment);
  }

  @Override
  public void inject(AiringOptionsContentFragmentLeanback fragment) {
    injectAiringOptionsContentFragmentLeanback(fragment);
  }

  @Override
  public void inject(AiringOptionSelectContentFragment fragment) {
    injectAiringOptionSelectContentFragment(fragment);
  }

  @Override
  public void inject(LiveTVAiringDetailsFragmentLeanback fragment) {
    injectLiveTVAiringDetailsFragmentLeanback(fragment);
  }

  /**
   * Views as well as fragments are injected through this component; this view receives only the
   * Backstack.
   */
  @Override
  public void inject(GuideAiringDetailsReadyView view) {
    injectGuideAiringDetailsReadyView(view);
  }

  @Override
  public void inject(SubscriptionRequiredFragment fragment) {
    injectSubscriptionRequiredFragment(fragment);
  }

  @Override
  public void inject(SubscriptionSectionView view) {
    injectSubscriptionSectionView(view);
  }

  @Override
  public void inject(AccountSubscriptionSectionView view) {
    injectAccountSubscriptionSectionView(view);
  }

  @Override
  public void inject(GeneralSectionView view) {
    injectGeneralSectionView(view);
  }

  @Override
  public void inject(GuideSectionView view) {
    injectGuideSectionView(view);
  }

  @Override
  public void inject(ChannelScanFragmentLeanback fragment) {
    injectChannelScanFragmentLeanback(fragment);
  }

  @Override
  public void inject(ChannelScanContentFragmentLeanback fragment) {
    injectChannelScanContentFragmentLeanback(fragment);
  }

  /**
   * Sets nothing, so calling it leaves the view's fields untouched and never reads the
   * BackstackHolder. It cannot fail on a null Backstack or AccountManager.
   */
  @Override
  public void inject(AboutClientSectionView view) {

  }

  @Override
  public void inject(AboutSectionView view) {
    injectAboutSectionView(view);
  }

  @Override
  public void inject(EditLocationFragment fragment) {
    injectEditLocationFragment(fragment);
  }

  @Override
  public void inject(EditLocationContentFragment fragment) {
    injectEditLocationContentFragment(fragment);
  }

  @Override
  public void inject(AiringOptionSelectFragment fragment) {
    injectAiringOptionSelectFragment(fragment);
  }

  @Override
  public void inject(LiveTVContentFragment fragment) {
    injectLiveTVContentFragment(fragment);
  }

  @Override
  public void inject(EditTabloNameFragment fragment) {
    injectEditTabloNameFragment(fragment);
  }

  @Override
  public void inject(EditTabloNameContentFragment fragment) {
    injectEditTabloNameContentFragment(fragment);
  }

  @Override
  public void inject(SoftwareUpdateAvailableFragment fragment) {
    injectSoftwareUpdateAvailableFragment(fragment);
  }

  @Override
  public void inject(SoftwareUpdateAvailableContentFragment fragment) {
    injectSoftwareUpdateAvailableContentFragment(fragment);
  }

  @Override
  public void inject(SoftwareUpdateRequiredFragment fragment) {
    injectSoftwareUpdateRequiredFragment(fragment);
  }

  @Override
  public void inject(SoftwareUpdateRequiredContentFragment fragment) {
    injectSoftwareUpdateRequiredContentFragment(fragment);
  }

  @Override
  public void inject(ConflictResolverFragment fragment) {
    injectConflictResolverFragment(fragment);
  }

  @Override
  public void inject(ConflictResolverContentFragment fragment) {
    injectConflictResolverContentFragment(fragment);
  }

  @Override
  public void inject(StorageSectionView view) {
    injectStorageSectionView(view);
  }

  @Override
  public void inject(SetupStorageStateFragment fragment) {
    injectSetupStorageStateFragment(fragment);
  }

  /**
   * Also sets nothing, so this fragment gets no dependencies from the component and the call
   * cannot throw.
   */
  @Override
  public void inject(HDMISetupNotSupportedFragment fragment) {
  }

  @Override
  public void inject(NoSubscriptionHDMIBarrierFragment fragment) {
    injectNoSubscriptionHDMIBarrierFragment(fragment);
  }

  @Override
  public void inject(ConfigureLocastFragment fragment) {
    injectConfigureLocastFragment(fragment);
  }

  @Override
  public void inject(LocastStatusFragment fragment) {
    injectLocastStatusFragment(fragment);
  }

  @Override
  public void inject(LocastLoginSuccessFragment fragment) {
    injectLocastLoginSuccessFragment(fragment);
  }

  /**
   * Passes the stored TabloManagerViewModel as is. No per-call lookup happens, so this helper
   * cannot fail on a missing dependency.
   */
  private TabloManagerFragmentLeanback injectTabloManagerFragmentLeanback(
      TabloManagerFragmentLeanback instance) {
    TabloManagerFragmentLeanback_MembersInjector.injectMViewModel(instance, tabloManagerViewModel);
    return instance;
  }

  private TabloManagerContentFragmentLeanback injectTabloManagerContentFragmentLeanback(
      TabloManagerContentFragmentLeanback instance) {
    TabloManagerContentFragmentLeanback_MembersInjector.injectMViewModel(instance, tabloManagerViewModel);
    return instance;
  }

  /**
   * Account linking gets the TabloManagerViewModel, not the AccountManager. The AccountManager
   * from getAccountManager goes only to ActivityLeanback.
   */
  private AccountLinkFragment injectAccountLinkFragment(AccountLinkFragment instance) {
    AccountLinkFragment_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  private AccountLinkContentFragment injectAccountLinkContentFragment(
      AccountLinkContentFragment instance) {
    AccountLinkContentFragment_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  /**
   * The paywall content screen reads the same TabloManagerViewModel instance as the Tablo manager
   * screens above.
   */
  private PaywallContentFragmentLeanback injectPaywallContentFragmentLeanback(
      PaywallContentFragmentLeanback instance) {
    PaywallContentFragmentLeanback_MembersInjector.injectMViewModel(instance, tabloManagerViewModel);
    return instance;
  }

  /**
   * Sets six fields in the order written. The first goes through MainActivity_MembersInjector, the
   * other five through the activity's own injector. The holder passed second is the cached
   * instance that getBackstack reads for every other screen. getAccountManager runs once here and
   * may throw a NullPointerException; if it does, the two fields before it stay set and the three
   * after it are not.
   */
  private ActivityLeanback injectActivityLeanback(ActivityLeanback instance) {
    MainActivity_MembersInjector.injectMViewModel(instance, mainViewModel);
    // Hands over the holder itself rather than a Backstack. The activity thus works with the same
    // holder that later screen injections read through getBackstack.
    ActivityLeanback_MembersInjector.injectMBackstackHolder(instance, backstackHolderProvider.get());
    ActivityLeanback_MembersInjector.injectMTabloManagerVM(instance, tabloManagerViewModel);
    ActivityLeanback_MembersInjector.injectMAccountManager(instance, getAccountManager());
    ActivityLeanback_MembersInjector.injectMKeyComboDetector(instance, keyComboDetector);
    ActivityLeanback_MembersInjector.injectMSupportServer(instance, supportServer);
    return instance;
  }

  /**
   * Only MainViewModel is set, so this helper reads no Backstack and no AccountManager and cannot
   * throw from either lookup.
   */
  private PlayerActivity injectPlayerActivity(PlayerActivity instance) {
    PlayerActivity_MembersInjector.injectMainVM(instance, mainViewModel);
    return instance;
  }

  /**
   * Like every Backstack-injecting helper, this calls getBackstack anew. The value reflects what
   * the shared holder yields when the screen is injected, not when the component was built.
   */
  private MenuFragmentLeanback injectMenuFragmentLeanback(MenuFragmentLeanback instance) {
    MenuFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * The playback fragment gets the TabloManagerViewModel, whereas the PlayerActivity above gets
   * MainViewModel.
   */
  private BasicPlaybackFragment injectBasicPlaybackFragment(BasicPlaybackFragment instance) {
    BasicPlaybackFragment_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  private ShowOptionSelectFragment injectShowOptionSelectFragment(
      ShowOptionSelectFragment instance) {
    ShowOptionSelectFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private ManageSubscriptionFragment injectManageSubscriptionFragment(
      ManageSubscriptionFragment instance) {
    // The injector method here is named injectBackstack rather than injectMBackstack, but the
    // value is the same per-call result of getBackstack.
    ManageSubscriptionFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private ReadMoreFragment injectReadMoreFragment(ReadMoreFragment instance) {
    ReadMoreFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * The update-required screen receives only the view model and never calls getBackstack.
   */
  private UpdateRequiredFragmentLeanback injectUpdateRequiredFragmentLeanback(
      UpdateRequiredFragmentLeanback instance) {
    UpdateRequiredFragmentLeanback_MembersInjector.injectMTabloManagerViewModel(instance, tabloManagerViewModel);
    return instance;
  }

  /**
   * Two fields are set. The view model is assigned before getBackstack runs, so if getBackstack
   * throws, the view model field is already set and the Backstack field is not.
   */
  private TabloFragmentLeanback injectTabloFragmentLeanback(TabloFragmentLeanback instance) {
    TabloFragmentLeanback_MembersInjector.injectMTabloManagerViewModel(instance, tabloManagerViewModel);
    TabloFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private LiveTVScheduleFragmentLeanback injectLiveTVScheduleFragmentLeanback(
      LiveTVScheduleFragmentLeanback instance) {
    LiveTVScheduleFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private LiveTVAiringDetailsContentFragmentLeanback injectLiveTVAiringDetailsContentFragmentLeanback(
      LiveTVAiringDetailsContentFragmentLeanback instance) {
    LiveTVAiringDetailsContentFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private RecordedShowsContentFragmentLeanback injectRecordedShowsContentFragmentLeanback(
      RecordedShowsContentFragmentLeanback instance) {
    RecordedShowsContentFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private RecentRecordedAiringsContentFragmentLeanback injectRecentRecordedAiringsContentFragmentLeanback(
      RecentRecordedAiringsContentFragmentLeanback instance) {
    RecentRecordedAiringsContentFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private GuideShowsContentFragmentLeanback injectGuideShowsContentFragmentLeanback(
      GuideShowsContentFragmentLeanback instance) {
    GuideShowsContentFragmentLeanback_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * The manual program editor receives only the Backstack, computed at injection time.
   */
  private ManualProgramEditorContentFragment injectManualProgramEditorContentFragment(
      ManualProgramEditorContentFragment instance) {
    ManualProgramEditorContentFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private ComingSoonAiringsContentFragmentLeanback injectComingSoonAiringsContentFragmentLeanback(
      ComingSoonAiringsContentFragmentLeanback instance) {
    ComingSoonAiringsContentFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private GuideShowDetailsFragment injectGuideShowDetailsFragment(
      GuideShowDetailsFragment instance) {
    GuideShowDetailsFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private RecordedShowDetailsFragment injectRecordedShowDetailsFragment(
      RecordedShowDetailsFragment instance) {
    RecordedShowDetailsFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private RecordedShowDetailsContentFragment injectRecordedShowDetailsContentFragment(
      RecordedShowDetailsContentFragment instance) {
    RecordedShowDetailsContentFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private ShowOptionsFragmentLeanback injectShowOptionsFragmentLeanback(
      ShowOptionsFragmentLeanback instance) {
    ShowOptionsFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private GuideShowDetailsContentFragment injectGuideShowDetailsContentFragment(
      GuideShowDetailsContentFragment instance) {
    GuideShowDetailsContentFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private ShowOptionsContentFragmentLeanback injectShowOptionsContentFragmentLeanback(
      ShowOptionsContentFragmentLeanback instance) {
    ShowOptionsContentFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private ShowOptionSelectContentFragment injectShowOptionSelectContentFragment(
      ShowOptionSelectContentFragment instance) {
    ShowOptionSelectContentFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private AiringOptionsFragmentLeanback injectAiringOptionsFragmentLeanback(
      AiringOptionsFragmentLeanback instance) {
    AiringOptionsFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private AiringOptionsContentFragmentLeanback injectAiringOptionsContentFragmentLeanback(
      AiringOptionsContentFragmentLeanback instance) {
    AiringOptionsContentFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private AiringOptionSelectContentFragment injectAiringOptionSelectContentFragment(
      AiringOptionSelectContentFragment instance) {
    AiringOptionSelectContentFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private LiveTVAiringDetailsFragmentLeanback injectLiveTVAiringDetailsFragmentLeanback(
      LiveTVAiringDetailsFragmentLeanback instance) {
    LiveTVAiringDetailsFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * A view injected before the holder can yield a Backstack makes getBackstack throw here, just as
   * it would for a fragment.
   */
  private GuideAiringDetailsReadyView injectGuideAiringDetailsReadyView(
      GuideAiringDetailsReadyView instance) {
    GuideAiringDetailsReadyView_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private SubscriptionRequiredFragment injectSubscriptionRequiredFragment(
      SubscriptionRequiredFragment instance) {
    SubscriptionRequiredFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private SubscriptionSectionView injectSubscriptionSectionView(
      SubscriptionSectionView instance) {
    SubscriptionSectionView_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private AccountSubscriptionSectionView injectAccountSubscriptionSectionView(
      AccountSubscriptionSectionView instance) {
    AccountSubscriptionSectionView_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private GeneralSectionView injectGeneralSectionView(GeneralSectionView instance) {
    GeneralSectionView_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private GuideSectionView injectGuideSectionView(GuideSectionView instance) {
    GuideSectionView_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private ChannelScanFragmentLeanback injectChannelScanFragmentLeanback(
      ChannelScanFragmentLeanback instance) {
    ChannelScanFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private ChannelScanContentFragmentLeanback injectChannelScanContentFragmentLeanback(
      ChannelScanContentFragmentLeanback instance) {
    ChannelScanContentFragmentLeanback_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * The view model goes in through injectMManagerViewModel before the Backstack is fetched. A
   * failing getBackstack therefore leaves only the second field unset.
   */
  private AboutSectionView injectAboutSectionView(AboutSectionView instance) {
    AboutSectionView_MembersInjector.injectMManagerViewModel(instance, tabloManagerViewModel);
    AboutSectionView_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private EditLocationFragment injectEditLocationFragment(EditLocationFragment instance) {
    EditLocationFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private EditLocationContentFragment injectEditLocationContentFragment(
      EditLocationContentFragment instance) {
    EditLocationContentFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  private AiringOptionSelectFragment injectAiringOptionSelectFragment(
      AiringOptionSelectFragment instance) {
    AiringOptionSelectFragment_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * The LiveTV content screen receives only the Backstack, via injectBackstack.
   */
  private LiveTVContentFragment injectLiveTVContentFragment(LiveTVContentFragment instance) {
    LiveTVContentFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private EditTabloNameFragment injectEditTabloNameFragment(EditTabloNameFragment instance) {
    EditTabloNameFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private EditTabloNameContentFragment injectEditTabloNameContentFragment(
      EditTabloNameContentFragment instance) {
    EditTabloNameContentFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private SoftwareUpdateAvailableFragment injectSoftwareUpdateAvailableFragment(
      SoftwareUpdateAvailableFragment instance) {
    SoftwareUpdateAvailableFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private SoftwareUpdateAvailableContentFragment injectSoftwareUpdateAvailableContentFragment(
      SoftwareUpdateAvailableContentFragment instance) {
    SoftwareUpdateAvailableContentFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * The software-update-required screens get the TabloManagerViewModel. The update-available
   * screens just above receive only the Backstack.
   */
  private SoftwareUpdateRequiredFragment injectSoftwareUpdateRequiredFragment(
      SoftwareUpdateRequiredFragment instance) {
    SoftwareUpdateRequiredFragment_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  private SoftwareUpdateRequiredContentFragment injectSoftwareUpdateRequiredContentFragment(
      SoftwareUpdateRequiredContentFragment instance) {
    SoftwareUpdateRequiredContentFragment_MembersInjector.injectTabloManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  /**
   * Both conflict-resolver targets receive only the Backstack.
   */
  private ConflictResolverFragment injectConflictResolverFragment(
      ConflictResolverFragment instance) {
    ConflictResolverFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private ConflictResolverContentFragment injectConflictResolverContentFragment(
      ConflictResolverContentFragment instance) {
    ConflictResolverContentFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private StorageSectionView injectStorageSectionView(StorageSectionView instance) {
    StorageSectionView_MembersInjector.injectMBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * The setup storage screen is injected the same way as the settings views, with only a per-call
   * Backstack.
   */
  private SetupStorageStateFragment injectSetupStorageStateFragment(
      SetupStorageStateFragment instance) {
    SetupStorageStateFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * Gets the TabloManagerViewModel through injectManagerVM and no Backstack. Unlike most helpers
   * here, it never calls getBackstack and cannot throw from it.
   */
  private NoSubscriptionHDMIBarrierFragment injectNoSubscriptionHDMIBarrierFragment(
      NoSubscriptionHDMIBarrierFragment instance) {
    NoSubscriptionHDMIBarrierFragment_MembersInjector.injectManagerVM(instance, tabloManagerViewModel);
    return instance;
  }

  /**
   * Each of the three Locast helpers receives only the Backstack.
   */
  private ConfigureLocastFragment injectConfigureLocastFragment(ConfigureLocastFragment instance) {
    ConfigureLocastFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private LocastStatusFragment injectLocastStatusFragment(LocastStatusFragment instance) {
    LocastStatusFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  private LocastLoginSuccessFragment injectLocastLoginSuccessFragment(
      LocastLoginSuccessFragment instance) {
    LocastLoginSuccessFragment_MembersInjector.injectBackstack(instance, getBackstack());
    return instance;
  }

  /**
   * Holds each dependency until build. Fields start null, and each setter rejects null at once and
   * returns this for chaining. A second call to the same setter replaces the earlier value. The
   * same builder can be built more than once; each resulting component gets the same five objects
   * but its own BackstackHolder provider.
   */
  private static final class Builder implements LeanbackComponent.Builder {
    private TabloManager tabloManager;

    private TabloManagerViewModel tabloManagerViewModel;

    private MainViewModel mainViewModel;

    private KeyComboDetector keyComboDetector;

    private SupportServer supportServer;

    @Override
    public LeanbackComponent build() {
      // Checks run in a fixed order and the first unset value aborts. For example, with only
      // mainViewModel set, the message is the fully qualified TabloManager name followed by " must
      // be set". tabloManager is tested first, so the other three missing values are never
      // reported.
      if (tabloManager == null) {
        throw new IllegalStateException(TabloManager.class.getCanonicalName() + " must be set");
      }
      if (tabloManagerViewModel == null) {
        throw new IllegalStateException(
            TabloManagerViewModel.class.getCanonicalName() + " must be set");
      }
      if (mainViewModel == null) {
        throw new IllegalStateException(MainViewModel.class.getCanonicalName() + " must be set");
      }
      if (keyComboDetector == null) {
        throw new IllegalStateException(
            KeyComboDetector.class.getCanonicalName() + " must be set");
      }
      if (supportServer == null) {
        throw new IllegalStateException(SupportServer.class.getCanonicalName() + " must be set");
      }
      // Passes the builder itself. initialize copies the fields out and keeps no reference to the
      // builder, so the component is independent of later builder use.
      return new DaggerLeanbackComponent(this);
    }

    @Override
    public Builder tabloManager(TabloManager tabloManager) {
      // checkNotNull throws a NullPointerException immediately on null. A null argument therefore
      // fails here at the setter, not later in build with an IllegalStateException.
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
    public Builder keyComboDetector(KeyComboDetector keyComboDetector) {
      this.keyComboDetector = Preconditions.checkNotNull(keyComboDetector);
      return this;
    }

    /**
     * None of the setters looks at the others, so they may be called in any order before build.
     * Only the set of values present when build runs matters.
     */
    @Override
    public Builder supportServer(SupportServer supportServer) {
      this.supportServer = Preconditions.checkNotNull(supportServer);
      return this;
    }
  }
}
