/*
 * Process-wide holder of the one LeanbackComponent. initialise must be called once, with the five
 * shared objects, before any call to get; get throws IllegalStateException before that. A second
 * initialise also throws, so the component and the singleton-scoped objects it creates are never
 * replaced.
 */
package com.raltania.tablo.leanback.ui.injection;

import com.raltania.tablo.leanback.ui.common.keycombo.KeyComboDetector;
import com.raltania.tablo.leanback.ui.injection.components.DaggerLeanbackComponent;
import com.raltania.tablo.leanback.ui.injection.components.LeanbackComponent;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.support.SupportServer;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

public final class LeanbackInjection {

	private static LeanbackInjection INSTANCE;

	public static void initialise(
		TabloManager tabloManager,
		TabloManagerViewModel tabloManagerViewModel,
		MainViewModel mainViewModel,
		KeyComboDetector keyComboDetector,
		SupportServer supportServer) {

		if (INSTANCE != null) {
			throw new IllegalStateException("Already initialised.");
		}
		INSTANCE = new LeanbackInjection(
			tabloManager,
			tabloManagerViewModel,
			mainViewModel,
			keyComboDetector,
			supportServer
		);
	}

	/**
	 * Callers use the returned component to have their injected fields filled.
	 */
	public static LeanbackComponent get() {
		checkInitialised();
		return INSTANCE.mComponent;
	}

	private static void checkInitialised() {
		if (INSTANCE == null) {
			throw new IllegalStateException("Not initialised.");
		}
	}

	private LeanbackComponent mComponent;

	private LeanbackInjection(
		TabloManager tabloManager,
		TabloManagerViewModel tabloManagerViewModel,
		MainViewModel mainViewModel,
		KeyComboDetector keyComboDetector,
		SupportServer supportServer) {

		// All five instances are set before build, which Dagger's generated builder requires, so
		// every part of the graph can depend on any of them.
		mComponent = DaggerLeanbackComponent.builder()
			.tabloManager(tabloManager)
			.tabloManagerViewModel(tabloManagerViewModel)
			.mainViewModel(mainViewModel)
			.keyComboDetector(keyComboDetector)
			.supportServer(supportServer)
			.build();
	}

}
