package com.raltania.tablo.ui;

import static com.raltania.tablo.ui.RecorderOnLoopback.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltania.tablo.TabloApplication;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main view model from app start (nothing chosen yet) through discovery to a selected recorder and back. */
@RunWith(RobolectricTestRunner.class)
public class MainViewModelTest {

    private static RecorderOnLoopback sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = new RecorderOnLoopback("127.0.0.30", 18830);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void discoverySelectionAndDeselection() {
        // The test runs in the app class Robolectric creates. It must be a MainApplication for the
        // cast and also a TabloApplication.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TabloApplication);
        MainViewModel main = app.getMainVM();
        TabloManagerViewModel manager = app.getTabloManagerVM();

        // without a previous recorder the variant (PreviousTablo) shows recorder management, not account link
        sHosts.select(app);
        // Wait until the state is TabloSelected, then cast to reach the selected recorder.
        MainViewModel.State.TabloSelected selected = await(main.subscribeState(), MainViewModel.State::isTabloSelected).cast();
        assertEquals(sHosts.recorder.getServerId(), selected.getTablo().getServerID());
        // The manager's active recorder must be the same one the main view model selected.
        assertEquals(selected.getTablo(), await(app.getTabloManager().getActiveTablo(), t -> t.isPresent()).get());

        // one recorder at a time: selecting is closed until the current one is given up
        await(manager.getSelectTabloAction().isEnabled(), enabled -> !enabled);

        // Deselecting must return the state to management and enable selecting again.
        manager.getDeselectTabloAction().executeNow();
        await(main.subscribeState(), MainViewModel.State::isTabloManagement);
        await(manager.getSelectTabloAction().isEnabled(), enabled -> enabled);
    }
}
