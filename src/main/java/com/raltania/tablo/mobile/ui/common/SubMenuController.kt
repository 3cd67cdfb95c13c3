/*
 * Shows a tabbed pager in which each page hosts a child controller for one sub-menu option.
 * Subclasses supply the options stream and a controller for each option. Each emitted list
 * replaces the adapter's items, which refreshes the pager. The TabLayout follows the pager through
 * setupWithViewPager, and the tab bar is hidden when there is at most one option.
 */
package com.raltania.tablo.mobile.ui.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.R
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

abstract class SubMenuController : MobileController(), TabLayout.OnTabSelectedListener {

  protected val tabLayout by findView<TabLayout>(R.id.tab_layout)
  protected val viewPager by findView<ViewPager>(R.id.view_pager)
  /**
   * Created once per controller, so the same adapter outlives each view and is reattached in
   * onViewCreated.
   */
  protected val pagerAdapter by lazy { SubMenuPagerAdapter(this) }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.mobile_controller_sub_menu, container, false)
  }

  @CallSuper
  override fun onViewCreated(view: View) {
    super.onViewCreated(view)

    // Guarded so that an adapter already on the pager is not replaced.
    if (viewPager.adapter == null) {
      viewPager.adapter = pagerAdapter
    }

    tabLayout.addOnTabSelectedListener(this)
    tabLayout.setupWithViewPager(viewPager, true)
  }

  override fun onDestroyView(view: View) {
    // Keeps the adapter attached during a configuration change such as rotation, and detaches it
    // otherwise.
    if (activity?.isChangingConfigurations == false) {
      viewPager.adapter = null
    }

    tabLayout.removeOnTabSelectedListener(this)
    // Removes the link between the tabs and the pager that onViewCreated set up, before the view
    // goes away.
    tabLayout.setupWithViewPager(null, true)
    super.onDestroyView(view)
  }

  @CallSuper
  override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
    disposable.add(
      onSubscribeSubMenuOptions()
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe { options ->
          pagerAdapter.items = options.map {
            // Labels are localized with the binding context at the moment each list arrives.
            SubMenuItem(it.label.getLocalizedString(context), it)
          }

          // Three options show the bar, while one option or an empty list hides it.
          tabLayout.visibility = when {
            options.size > 1 -> View.VISIBLE
            else -> View.GONE
          }
        }
    )
  }

  protected abstract fun onSubscribeSubMenuOptions(): Observable<List<SubMenuOption>>
  protected abstract fun onCreateControllerForOption(option: SubMenuOption): Controller

  /**
   * These callbacks do nothing here, but they stay open, so subclasses can override them to react
   * to tab changes.
   */
  override fun onTabReselected(tab: TabLayout.Tab) {}
  override fun onTabUnselected(tab: TabLayout.Tab) {}
  override fun onTabSelected(tab: TabLayout.Tab) {}

  data class SubMenuItem(val label: String, val option: SubMenuOption)

  protected inner class SubMenuPagerAdapter(
    host: Controller
  ) : RouterPagerAdapter(host) {

    /**
     * Assigning a new list calls notifyDataSetChanged, which updates the pages and the tab titles.
     */
    var items: List<SubMenuItem> = emptyList()
      set(value) {
        field = value
        notifyDataSetChanged()
      }

    override fun getCount(): Int = items.size

    override fun getPageTitle(position: Int): CharSequence {
      return items[position].label
    }

    /**
     * A router that already has a root keeps its controller. Only an empty router gets a
     * controller, built from the option at its position, so showing page 2 builds
     * onCreateControllerForOption(items[2].option).
     */
    override fun configureRouter(router: Router, position: Int) {
      if (!router.hasRootController()) {
        val item = items[position]
        router.setRoot(RouterTransaction.with(onCreateControllerForOption(item.option)))
      }
    }
  }
}
