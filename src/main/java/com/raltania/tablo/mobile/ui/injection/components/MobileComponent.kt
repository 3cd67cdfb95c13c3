/*
 * Declares the Dagger graph for the mobile UI. The builder takes four objects that already exist
 * as bindings, and MobileModule adds values derived from them. Each inject method then fills the
 * @Inject members of one listed activity or controller. All four builder values must be supplied
 * before build.
 */
package com.raltania.tablo.mobile.ui.injection.components

import android.app.Application
import com.raltania.tablo.mobile.ui.ActivityMobile
import com.raltania.tablo.mobile.ui.MainController
import com.raltania.tablo.mobile.ui.injection.modules.MobileModule
import com.raltania.tablo.mobile.ui.menu.MainMenuController
import com.raltania.tablo.mobile.ui.onboarding.OnboardingController
import com.raltania.tablo.mobile.ui.onboarding.notfound.TabloNotFoundHelpController
import com.raltania.tablo.mobile.ui.onboarding.welcome.WelcomeController
import com.raltania.tablo.mobile.ui.player.PlayerActivity
import com.raltania.tablo.mobile.ui.player.playback.PlaybackController
import com.raltania.tablo.mobile.ui.tablo.TabloController
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerContentController
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerController
import com.raltania.tablo.model.pvr.TabloManager
import com.raltania.tablo.viewmodel.main.MainViewModel
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = arrayOf(MobileModule::class))
interface MobileComponent {
    @Component.Builder
    interface Builder {
        @BindsInstance fun tabloManager(tabloManager: TabloManager): Builder
        @BindsInstance fun tabloManagerViewModel(tabloManagerVM: TabloManagerViewModel): Builder
        @BindsInstance fun mainViewModel(mainViewModel: MainViewModel): Builder
        @BindsInstance fun application(application: Application): Builder
        fun build(): MobileComponent
    }

    fun inject(activity: ActivityMobile)
    fun inject(activity: PlayerActivity)

    fun inject(controller: MainController)
    fun inject(controller: MainMenuController)
    fun inject(controller: OnboardingController)
    fun inject(controller: WelcomeController)
    fun inject(controller: TabloNotFoundHelpController)
    fun inject(controller: TabloController)
    fun inject(controller: PlaybackController)
    fun inject(controller: TabloManagerController)
    fun inject(controller: TabloManagerContentController)
}
