/*
 * Hosts the main screen: a toolbar whose menu button opens a drawer, a cast button, and a content
 * area that swaps in one controller per chosen menu option. MenuVM state rebuilds the drawer
 * items, and the first state seen while nothing is checked picks the startup option. Cast
 * connection state controls the cast button's visibility and the cast introductory overlay. The
 * background cast player is loaded when the activity starts or bindings are set up, and unloaded
 * when bindings are cleared or the activity stops.
 */
package com.raltania.tablo.mobile.ui.menu

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.mediarouter.app.MediaRouteButton
import com.balysv.materialmenu.MaterialMenuDrawable
import com.bluelinelabs.conductor.Controller
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.FrameController
import com.raltania.tablo.mobile.ui.guide.MoviesController
import com.raltania.tablo.mobile.ui.guide.PrimeTimeController
import com.raltania.tablo.mobile.ui.guide.ScheduledController
import com.raltania.tablo.mobile.ui.guide.SportsController
import com.raltania.tablo.mobile.ui.guide.TVShowsController
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.mobile.ui.livetv.LiveTVController
import com.raltania.tablo.mobile.ui.recordings.RecordingsController
import com.raltania.tablo.mobile.ui.settings.SettingsController
import com.raltania.tablo.mobile.ui.viewmodel.lazyTabloVM
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.player.BackgroundCastPlayerController
import com.raltania.tablo.ui.player.cast.CastCoordinator
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.menu.MenuOption
import com.raltania.tablo.viewmodel.menu.MenuVM
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import timber.log.Timber

@VMScope(scopes = [MenuVM::class])
class MainMenuController: FrameController() {

    @Inject
    lateinit var castCoordinator: CastCoordinator

    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    private val tabloViewModel: TabloViewModel by lazyTabloVM()
    private val viewModel: MenuVM by lazyTabloVM()

    private val toolbar: Toolbar by findView(R.id.toolbar)
    private val menuButton: ImageView by findView(R.id.menu_button)
    private val drawerLayout: DrawerLayout by findView(R.id.drawer_layout)
    private val drawer: MainMenuDrawer by findView(R.id.drawer)
    private val mediaRouteButton: MediaRouteButton by findView(R.id.media_route_button)

    /**
     * Assigned once in init, because it needs both the injected castCoordinator and the lazily
     * resolved tabloViewModel.
     */
    private val backgroundCastPlayerController: BackgroundCastPlayerController

    init {
        // Must run before the next statement; castCoordinator is lateinit and reading it before
        // injection throws UninitializedPropertyAccessException.
        MobileInjection.get().inject(this)

        backgroundCastPlayerController =
            BackgroundCastPlayerController(tabloViewModel, castCoordinator)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.mobile_controller_main_menu, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Static white hamburger icon with a thin stroke; it is set once and never animated here.
        val drawable = MaterialMenuDrawable(
            view.context, view.context.colorCompat(R.color.white), MaterialMenuDrawable.Stroke.THIN
        )
        menuButton.setImageDrawable(drawable)
        menuButton.setOnClickListener { drawerLayout.openDrawer(drawer) }

        // Swaps the content first, then closes the drawer.
        drawer.onItemClickedListener = {
            setContentForOption(it)
            drawerLayout.closeDrawers()
        }

        // Only the disconnect action is handled; any other actionId is ignored. The deselect
        // action is subscribed without keeping the Disposable.
        drawer.onActionClickedListener = {
            if (it.actionId == DISCONNECT_ACTION_ID) {
                tabloManagerVM.deselectTabloAction.execute().safeSubscribe()
            }
        }

        CastButtonFactory.setUpMediaRouteButton(view.context, mediaRouteButton)

        // Paired with unload() in onDestroyView, so each created view gets one load/unload cycle.
        viewModel.load()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        viewModel.unload()
    }

    /**
     * Paired with unload() in onActivityStopped; onSetupBindings and onClearBindings form a second
     * load/unload pair.
     */
    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)

        backgroundCastPlayerController.load()
    }

    override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
        // All three subscriptions go into the passed-in composite, so disposing it ends them
        // together.
        disposable.addAll(
            bindActiveContent(context),
            bindMediaRouteButton(),
            bindCastIntroductoryOverlay()
        )

        backgroundCastPlayerController.load()
    }

    override fun onClearBindings() {
        super.onClearBindings()

        backgroundCastPlayerController.unload()
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)

        backgroundCastPlayerController.unload()
    }

    private fun bindActiveContent(context: Context): Disposable {
        // Rebuilds the whole drawer list on every emission: header, every option except HOME, then
        // Disconnect. For allOptions [HOME, LIVE_TV, SETTINGS] the list is [Header, LIVE_TV,
        // SETTINGS, Disconnect].
        return viewModel.state.observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { model ->
                drawer.menuItems = (
                    listOf(createHeaderMenuItem(model.tabloName, model.tabloType)) +
                            model.allOptions.filter { it.menuOption != MenuOption.HOME }
                                .map { createMenuItem(it) } +
                            createDisconnectMenuItem()
                )

                // Runs only while nothing is checked. Later emissions keep the user's current
                // choice instead of jumping back to the startup option.
                if (drawer.checkedItem == null) {
                    val menuItem = createMenuItem(model.startupOption)
                    drawer.checkedItem = menuItem
                    setContentForOption(menuItem)
                }
            }
    }

    private fun bindMediaRouteButton(): Disposable {
        return castCoordinator.connectionState.observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                Timber.d("bindMediaRouteButton() connectionState = $it")

                // Any state other than NO_DEVICES_AVAILABLE shows the button, including states
                // that are not yet connected.
                mediaRouteButton.visibility = when (it) {
                    CastCoordinator.ConnectionState.NO_DEVICES_AVAILABLE -> View.GONE
                    else -> View.VISIBLE
                }
            }
    }

    private fun bindCastIntroductoryOverlay(): Disposable {
        return castCoordinator.shouldShowIntroductoryOverlay.observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                // Skips the overlay when the controller has no activity, since the builder needs
                // one.
                val activity = activity ?: return@safeSubscribe

                if (it) {
                    // The overlay is anchored to the cast button. In the Cast SDK, setSingleTime
                    // limits it to a single showing.
                    IntroductoryOverlay.Builder(activity, mediaRouteButton)
                        .setTitleText("Introducing Cast")
                        .setSingleTime()
                        .build()
                        .show()
                }
            }
    }

    /**
     * Marks the item checked, reports the selection to the view model through a tracked
     * subscription, and replaces the content controller. ignoreIfSameType is false, so picking the
     * current option again still installs a fresh controller.
     */
    private fun setContentForOption(menuItem: MenuItem.Option) {
        drawer.checkedItem = menuItem
        addDisposable { viewModel.selectOptionAction.execute(menuItem.option).safeSubscribe() }
        setContentController(controllerForOption(menuItem.option), ignoreIfSameType = false)
    }

    /**
     * Builds a new controller on each call, and HOME and SETTINGS both map to SettingsController.
     * Because this is an expression over an enum, a new MenuOption fails to compile until it gets
     * a branch here.
     */
    private fun controllerForOption(option: MenuOption): Controller = when(option) {

        MenuOption.HOME -> SettingsController()
        MenuOption.LIVE_TV -> LiveTVController()
        MenuOption.RECORDINGS -> RecordingsController()
        MenuOption.PRIMETIME -> PrimeTimeController()
        MenuOption.TV_SHOWS -> TVShowsController()
        MenuOption.MOVIES -> MoviesController()
        MenuOption.SPORTS -> SportsController()
        MenuOption.SCHEDULED -> ScheduledController()
        MenuOption.SETTINGS -> SettingsController()
        
    }

    private fun createHeaderMenuItem(tabloName: String, tabloType: TabloType): MenuItem.Header {
        return MenuItem.Header(tabloName, tabloType)
    }

    /**
     * itemId is the enum ordinal, so reordering MenuOption changes the ids. Both icon ids come
     * from normalIconForOption.
     */
    private fun createMenuItem(viewData: MenuVM.OptionViewData): MenuItem.Option {
        return MenuItem.Option(
            itemId = viewData.menuOption.ordinal,
            label = viewData.menuOption.displayString,
            normalIconId = normalIconForOption(viewData.menuOption),
            focusedIconId = normalIconForOption(viewData.menuOption),
            enabled = viewData.isEnabled,
            option = viewData.menuOption
        )
    }

    /**
     * Its actionId is what onActionClickedListener compares against to trigger disconnect.
     */
    private fun createDisconnectMenuItem(): MenuItem.Action {
        return MenuItem.Action(
            actionId = DISCONNECT_ACTION_ID,
            label = "Disconnect",
            normalIconId = R.drawable.exo_icon_stop,
            focusedIconId = R.drawable.exo_icon_stop,
            enabled = true
        )
    }

    /**
     * Exhaustive like controllerForOption, so any new MenuOption also needs an icon here.
     */
    private fun normalIconForOption(option: MenuOption) = when(option) {

        MenuOption.HOME -> R.drawable.ic_main_menu_tablo_normal
        MenuOption.LIVE_TV -> R.drawable.ic_main_menu_livetv_normal
        MenuOption.RECORDINGS -> R.drawable.ic_main_menu_recordings_normal
        MenuOption.PRIMETIME -> R.drawable.ic_main_menu_primetime_normal
        MenuOption.TV_SHOWS -> R.drawable.ic_main_menu_tvshows_normal
        MenuOption.MOVIES -> R.drawable.ic_main_menu_movies_normal
        MenuOption.SPORTS -> R.drawable.ic_main_menu_sports_normal
        MenuOption.SCHEDULED -> R.drawable.ic_main_menu_scheduled_normal
        MenuOption.SETTINGS -> R.drawable.ic_main_menu_settings_normal_28

    }

    companion object {
        /**
         * Compared only against MenuItem.Action.actionId, never against option item ids.
         */
        private val DISCONNECT_ACTION_ID = 0
    }
    
}
