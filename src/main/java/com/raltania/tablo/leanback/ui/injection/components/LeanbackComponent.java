/*
 * Dagger component for the leanback UI, combining LeanbackModule's bindings with five objects
 * created outside and supplied through its Builder. It fills the injected members of the listed
 * activities, fragments and views. Each inject method performs members injection for exactly its
 * declared type, so a class needs its own overload to have its own members filled. Because the
 * component is Singleton-scoped, scoped bindings are shared by every target injected through the
 * same instance, and LeanbackInjection keeps one such instance.
 */
package com.raltania.tablo.leanback.ui.injection.components;

import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.raltania.tablo.leanback.ui.accountlink.AccountLinkContentFragment;
import com.raltania.tablo.leanback.ui.accountlink.AccountLinkFragment;
import com.raltania.tablo.leanback.ui.channelscan.ChannelScanContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.channelscan.ChannelScanFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.keycombo.KeyComboDetector;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.airing.select.AiringOptionSelectContentFragment;
import com.raltania.tablo.leanback.ui.common.options.airing.select.AiringOptionSelectFragment;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.show.select.ShowOptionSelectContentFragment;
import com.raltania.tablo.leanback.ui.common.options.show.select.ShowOptionSelectFragment;
import com.raltania.tablo.leanback.ui.common.readmore.ReadMoreFragment;
import com.raltania.tablo.leanback.ui.guide.comingsoon.ComingSoonAiringsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.guide.conflicts.ConflictResolverContentFragment;
import com.raltania.tablo.leanback.ui.guide.conflicts.ConflictResolverFragment;
import com.raltania.tablo.leanback.ui.guide.manualprogram.editor.ManualProgramEditorContentFragment;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsContentFragment;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;
import com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails.GuideAiringDetailsReadyView;
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.guide.subscription.SubscriptionRequiredFragment;
import com.raltania.tablo.leanback.ui.injection.modules.LeanbackModule;
import com.raltania.tablo.leanback.ui.livetv.LiveTVScheduleFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.kotlin.LiveTVContentFragment;
import com.raltania.tablo.leanback.ui.location.EditLocationContentFragment;
import com.raltania.tablo.leanback.ui.location.EditLocationFragment;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.paywall.PaywallContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.player.BasicPlaybackFragment;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.leanback.ui.recordings.recent.RecentRecordedAiringsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.recordings.showdetails.RecordedShowDetailsContentFragment;
import com.raltania.tablo.leanback.ui.recordings.showdetails.RecordedShowDetailsFragment;
import com.raltania.tablo.leanback.ui.recordings.shows.RecordedShowsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.settings.editname.EditTabloNameContentFragment;
import com.raltania.tablo.leanback.ui.settings.editname.EditTabloNameFragment;
import com.raltania.tablo.leanback.ui.settings.locast.ConfigureLocastFragment;
import com.raltania.tablo.leanback.ui.settings.locast.login.LocastLoginSuccessFragment;
import com.raltania.tablo.leanback.ui.settings.locast.status.LocastStatusFragment;
import com.raltania.tablo.leanback.ui.settings.sectionlist.AboutClientSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.AboutSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.AccountSubscriptionSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.GeneralSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.GuideSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.StorageSectionView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.SubscriptionSectionView;
import com.raltania.tablo.leanback.ui.setup.steps.hdmiunsupported.HDMISetupNotSupportedFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageStateFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateAvailableContentFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateAvailableFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateRequiredContentFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateRequiredFragment;
import com.raltania.tablo.leanback.ui.subscription.ManageSubscriptionFragment;
import com.raltania.tablo.leanback.ui.tablo.NoSubscriptionHDMIBarrierFragment;
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerFragmentLeanback;
import com.raltania.tablo.leanback.ui.updaterequired.UpdateRequiredFragmentLeanback;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.support.SupportServer;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

/**
 * Singleton ties scoped bindings to this component's lifetime rather than to any one screen, so a
 * scoped object created while injecting one fragment is handed to the next target as well.
 */
@Singleton
@Component(modules = {LeanbackModule.class})
public interface LeanbackComponent {

	// Overloads are chosen at compile time from the argument's static type. A subclass of a listed
	// target passed here would get only the listed class's members filled, not the ones it
	// declares itself.
	void inject(ActivityLeanback target);

	// Content fragments and their hosting fragments are separate targets because injecting one
	// fills nothing in the other; each class gets only the members it declares or inherits.
	void inject(AccountLinkContentFragment target);

	void inject(AccountLinkFragment target);

	void inject(ChannelScanContentFragmentLeanback target);

	void inject(ChannelScanFragmentLeanback target);

	void inject(AiringOptionsContentFragmentLeanback target);

	void inject(AiringOptionsFragmentLeanback target);

	void inject(AiringOptionSelectContentFragment target);

	void inject(AiringOptionSelectFragment target);

	void inject(ShowOptionsContentFragmentLeanback target);

	void inject(ShowOptionsFragmentLeanback target);

	void inject(ShowOptionSelectContentFragment target);

	void inject(ShowOptionSelectFragment target);

	void inject(ReadMoreFragment target);

	void inject(ComingSoonAiringsContentFragmentLeanback target);

	void inject(ConflictResolverContentFragment target);

	void inject(ConflictResolverFragment target);

	void inject(ManualProgramEditorContentFragment target);

	void inject(GuideShowDetailsContentFragment target);

	void inject(GuideShowDetailsFragment target);

	// Views can be targets too. Members injection needs no injectable constructor, so a view
	// created by layout inflation can still receive its dependencies when it is passed here.
	void inject(GuideAiringDetailsReadyView target);

	void inject(GuideShowsContentFragmentLeanback target);

	void inject(SubscriptionRequiredFragment target);

	void inject(LiveTVScheduleFragmentLeanback target);

	void inject(LiveTVAiringDetailsContentFragmentLeanback target);

	void inject(LiveTVAiringDetailsFragmentLeanback target);

	// Members injection also works for classes written in Kotlin, as long as their injected fields
	// are visible to the generated code.
	void inject(LiveTVContentFragment target);

	void inject(EditLocationContentFragment target);

	void inject(EditLocationFragment target);

	void inject(MenuFragmentLeanback target);

	void inject(PaywallContentFragmentLeanback target);

	// Player classes use the same component, so they see the same singleton-scoped objects as the
	// browsing screens.
	void inject(BasicPlaybackFragment target);

	void inject(PlayerActivity target);

	void inject(RecentRecordedAiringsContentFragmentLeanback target);

	void inject(RecordedShowDetailsContentFragment target);

	void inject(RecordedShowDetailsFragment target);

	void inject(RecordedShowsContentFragmentLeanback target);

	void inject(EditTabloNameContentFragment target);

	void inject(EditTabloNameFragment target);

	void inject(ConfigureLocastFragment target);

	void inject(LocastLoginSuccessFragment target);

	void inject(LocastStatusFragment target);

	// Settings section views are separate targets; adding another section view needs its own
	// overload, or its injected members stay empty.
	void inject(AboutClientSectionView target);

	void inject(AboutSectionView target);

	void inject(AccountSubscriptionSectionView target);

	void inject(GeneralSectionView target);

	void inject(GuideSectionView target);

	void inject(StorageSectionView target);

	void inject(SubscriptionSectionView target);

	// Setup steps share the graph with the main screens, so anything they change in a scoped
	// object is seen there too.
	void inject(HDMISetupNotSupportedFragment target);

	void inject(SetupStorageStateFragment target);

	void inject(SoftwareUpdateAvailableContentFragment target);

	void inject(SoftwareUpdateAvailableFragment target);

	void inject(SoftwareUpdateRequiredContentFragment target);

	void inject(SoftwareUpdateRequiredFragment target);

	void inject(ManageSubscriptionFragment target);

	void inject(NoSubscriptionHDMIBarrierFragment target);

	void inject(TabloFragmentLeanback target);

	void inject(TabloManagerContentFragmentLeanback target);

	void inject(TabloManagerFragmentLeanback target);

	// UpdateRequiredFragmentLeanback is a target while GuideRequiredFragmentLeanback is not; the
	// latter gets its view model through TabloViewModelProviders instead.
	void inject(UpdateRequiredFragmentLeanback target);

	// Each BindsInstance method puts the given object into the graph as it is, so any binding
	// asking for that type receives this same object. The order of calls does not matter. Build
	// fails if any of the five is left unset, and since none is marked nullable, passing null is
	// rejected.
	@Component.Builder
	interface Builder {

		Builder tabloManagerViewModel(@BindsInstance TabloManagerViewModel tabloManagerViewModel);

		Builder tabloManager(@BindsInstance TabloManager tabloManager);

		Builder mainViewModel(@BindsInstance MainViewModel mainViewModel);

		Builder keyComboDetector(@BindsInstance KeyComboDetector keyComboDetector);

		Builder supportServer(@BindsInstance SupportServer supportServer);

		/**
		 * Each call creates a new component with its own scoped objects; LeanbackInjection calls
		 * it only once.
		 */
		LeanbackComponent build();
	}

}
