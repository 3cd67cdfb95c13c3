/*
 * Deprecated activity that hosts the standalone player fragment. Static factories build an
 * explicit intent carrying either a playlist URL or a media path in its extras. onCreate takes the
 * playlist URL from the intent, and onResume creates the player fragment, handing it that URL,
 * when no content fragment is set yet.
 */
package com.raltania.tablo.leanback.ui.player.standalone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.activity.BaseRxActivity;

@Deprecated
public final class StandalonePlayerActivityLeanback extends BaseRxActivity
{
	public static final String EXTRA_MEDIA_PLAYLIST_URL = "StandalonePlayerActivityLeanback.EXTRA_MEDIA_PLAYLIST_URL";
	public static final String EXTRA_MEDIA_PATH = "StandalonePlayerActivityLeanback.EXTRA_MEDIA_PATH";

	/**
	 * The empty bundle gives the player no URL.
	 */
	public static Intent createLaunchIntent(Context context)
	{
		//noinspection ConstantConditions
		return createLaunchIntent(context, new Bundle());
	}

	public static Intent createLaunchIntent(Context context, @NonNull ObjectPath mediaPath)
	{
		Bundle extras = new Bundle();
		extras.putString(EXTRA_MEDIA_PATH, mediaPath.getPath());

		return createLaunchIntent(context, extras);
	}

	public static Intent createLaunchIntent(Context context, @NonNull String playlistUrl)
	{
		Bundle extras = new Bundle();
		extras.putString(EXTRA_MEDIA_PLAYLIST_URL, playlistUrl);

		return createLaunchIntent(context, extras);
	}

	private static Intent createLaunchIntent(Context context, Bundle extras)
	{
		Intent launchIntent = new Intent(context, StandalonePlayerActivityLeanback.class);
		launchIntent.putExtras(extras);

		return launchIntent;
	}

	// Mutables
	private String mPlaylistUrl;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String playlistUrl = null;

		if (savedInstanceState != null) {
			playlistUrl = savedInstanceState.getString(EXTRA_MEDIA_PLAYLIST_URL);
		}

		if (intent != null) {
			playlistUrl = intent.getStringExtra(EXTRA_MEDIA_PLAYLIST_URL);

			// Removing the extra means a later read of this same intent finds no URL.
			intent.removeExtra(EXTRA_MEDIA_PLAYLIST_URL);
		}

		// A null or empty URL leaves mPlaylistUrl unchanged, which is null on a fresh instance.
		if (playlistUrl != null && !playlistUrl.isEmpty()) {
			mPlaylistUrl = playlistUrl;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A player is created only when no content fragment is attached, so resuming does not
		// replace a running player.
		if (getContentFragment() == null) {
			launchStandalonePlayer();
		}
	}

	@Override
	public void finish()
	{
		super.finish();

		// Finishing plays a fade-in and fade-out transition.
		overridePendingTransition(R.anim.ui_animation_content_fade_in,R.anim.ui_animation_content_fade_out);
	}

	private void launchStandalonePlayer()
	{
		setContentFragment(StandalonePlayerFragment.createFragment(this, mPlaylistUrl));

		// The URL is cleared once handed to the fragment, so the activity keeps no copy of it.
		mPlaylistUrl = null;
	}
}
