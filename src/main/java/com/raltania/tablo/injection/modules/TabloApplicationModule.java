package com.raltania.tablo.injection.modules;

import dagger.Module;

import javax.inject.Singleton;

/**
 * Dependency injection module for the root application scope
 *
 */
@Module
@Singleton
public abstract class TabloApplicationModule {

}
