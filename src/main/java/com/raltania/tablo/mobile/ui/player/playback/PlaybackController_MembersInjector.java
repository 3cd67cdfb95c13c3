/*
 * Sets the castCoordinator field of a PlaybackController. Each injectMembers call takes one value
 * from the held provider and assigns it through the static setter.
 */
package com.raltania.tablo.mobile.ui.player.playback;

import com.raltania.tablo.ui.player.cast.CastCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlaybackController_MembersInjector implements MembersInjector<PlaybackController> {
  private final Provider<CastCoordinator> castCoordinatorProvider;

  public PlaybackController_MembersInjector(Provider<CastCoordinator> castCoordinatorProvider) {
    this.castCoordinatorProvider = castCoordinatorProvider;
  }

  public static MembersInjector<PlaybackController> create(
      Provider<CastCoordinator> castCoordinatorProvider) {
    return new PlaybackController_MembersInjector(castCoordinatorProvider);
  }

  @Override
  public void injectMembers(PlaybackController instance) {
    // One provider call per injection; repeating injection on the same instance fetches again and
    // overwrites the field.
    injectCastCoordinator(instance, castCoordinatorProvider.get());
  }

  public static void injectCastCoordinator(PlaybackController instance,
      CastCoordinator castCoordinator) {
    // The field must be visible to this package, since it is assigned directly.
    instance.castCoordinator = castCoordinator;
  }
}
